/*
 * Runs the client's whole flow once under Robolectric, printing what each callback hears. It binds
 * the client to the test application and installs a logger that prints to standard output. It then
 * builds a user with a status listener, a message handler and a token fetcher that returns fixed
 * JSON, and logs in, sends, pulls and logs out. After each step whose effects the next step needs,
 * AndroidSystem.settle drains MimcService's worker and runs the services it started.
 */
package com.xiaomi.push.mimc;

import android.app.Application;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The Android client's example, run under Robolectric: it plays the app, and AndroidSystem plays
 * the system that runs the services started. Run with: mvn -f android test -Dtest=AndroidExample
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Binds the client to the Robolectric application; AndroidSystem.start does the same and
        // also installs a fresh MimcManager.
        MimcClient.initialize(app);
        MimcLogger.setLogger(app, new LoggerInterface() {
            public void setTag(String tag) {
            }

            public void log(String log) {
                System.out.println("[log] " + log);
            }

            public void log(String log, Throwable t) {
                System.out.println("[log] " + log + " " + t);
            }
        });

        User user = new User(1L, "alice");
        user.registerOnlineStatusListener((status, errType, errReason) ->
                System.out.println("login status: " + status + " (type " + errType + ", " + errReason + ")"));
        user.registerMessageHandler(new MimcMessageHandler() {
            public void handleMessage(List<MIMCMessage> packets) {
                for (MIMCMessage m : packets) {
                    System.out.println("message received from " + m.getFromAccount() + ", sequence "
                            + m.getSequence() + ": " + new String(m.getPayload()));
                }
            }

            public void handleGroupMessage(List<MIMCGroupMessage> packets) {
                for (MIMCGroupMessage m : packets) {
                    System.out.println("group " + m.getGroupId() + " message from " + m.getFromAccount() + ": "
                            + new String(m.getPayload()));
                }
            }

            public void handleServerAck(String packetId) {
                System.out.println("server ack: " + packetId);
            }
        });
        // The JSON carries the same token, security key and user id fields as UserTest's TOKEN.
        user.registerTokenFetcher(() -> "{\"token\":\"example-token\",\"miUserSecurityKey\":\"example-key\",\"miUserId\":\"42\"}");

        user.login();
        // Runs the services the login started, so the status listener has heard the login before
        // anything is sent.
        AndroidSystem.settle();
        // sendMessage returns the packet id that the server ack later reports to handleServerAck.
        System.out.println("sent to alice: " + user.sendMessage("alice", "hello me".getBytes()));
        System.out.println("sent to group 7: " + user.sendGroupMessage(7L, "hello group".getBytes()));
        AndroidSystem.settle();
        // Moves the shadow clock past 30 seconds so the pull below is sent; UserTest shows that a
        // second pull inside 30 seconds sends nothing.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        user.pull();
        user.logout();
        // Runs the close that logout started, so the listener hears the logout before the test
        // ends.
        AndroidSystem.settle();
    }
}
