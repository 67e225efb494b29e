/*
 * Polls the user's unlimited groups about once a second while the user holds a non-empty token,
 * and only waits a second while it has none, until setExit(true) stops the loop.
 */
package com.xiaomi.mimc.processor;

import com.xiaomi.mimc.MIMCUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryUnlimitedGroupsThread extends Thread {

  private static Logger LOGGER = LoggerFactory.getLogger(QueryUnlimitedGroupsThread.class);
  private MIMCUser mimcUser;
  /**
   * Volatile so that setExit called from another thread is seen by the loop.
   */
  private volatile boolean isExit = false;

  public QueryUnlimitedGroupsThread(MIMCUser mimcUser) {
    this.mimcUser = mimcUser;
  }

  @Override
  public void run() {
    while (!isExit) {
      if (mimcUser.getToken() == null || mimcUser.getToken().isEmpty()) {
        try {
          // An interrupt is only logged and does not end the loop.
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          LOGGER.warn("QueryUnlimitedGroupsThread exception:{}", e.getMessage());
        }
        continue;
      }
      mimcUser.queryUnlimitedGroups();
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        LOGGER.warn("QueryUnlimitedGroupsThread queryUnlimitedGroups exception:{}", e.getMessage());
      }
    }//while
    LOGGER.warn("QueryUnlimitedGroupsThread exited.");
  }

  /**
   * The loop checks this only between passes, so it may stop up to about a second later.
   */
  public void setExit(boolean isExit) {
    this.isExit = isExit;
  }
}
