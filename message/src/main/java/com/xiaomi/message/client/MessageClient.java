/*
 * Keeps one Netty socket connection to a frontend endpoint, plus the users that share it. connect
 * asks the Fetcher for a host and port, opens a channel whose pipeline ChannelInit sets up, and
 * moves the state to SOCK_CONNECTED. Within this class, the only way to reach HANDSHAKE_CONNECTED
 * is through setConnState. setChallenge derives the session key that getSessionKey returns. When
 * pinging is enabled, a Timer thread runs pingTick to reconnect, re-login users and send
 * heartbeats, so the state and the user map are also read from that thread.
 */
package com.xiaomi.message.client;

import com.xiaomi.MimcUser;
import com.xiaomi.message.cipher.Cipher;
import com.xiaomi.message.common.Constants.OnlineStatus;
import com.xiaomi.message.common.Constants.ProtoVersion;
import com.xiaomi.message.frontend.DefaultFetcher;
import com.xiaomi.message.frontend.Fetcher;
import com.xiaomi.message.packet.Packet;
import com.xiaomi.message.packet.PingPacket;
import com.xiaomi.mimc.javasdk.log.LoggerContainer;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class MessageClient {

  LoggerContainer loggerContainer = LoggerContainer.instance();

  /**
   * Stages run socket open, then handshake done; sendPacket only writes in the last stage.
   */
  public enum ConnState {
    NOT_CONNECTED,
    SOCK_CONNECTED,
    HANDSHAKE_CONNECTED;
    public static ConnState[] allStates() {
      return values().clone();
    }
    /**
     * Enum.valueOf throws IllegalArgumentException for a name that matches no constant.
     */
    public static ConnState fromName(String name) {
      return Enum.valueOf(ConnState.class, name);
    }
  }

  private String host;
  private int port;
  private ConnState connState;
  private Timer pingTimer;
  /**
   * Set at construction and after each heartbeat; pingTick measures the 15 second gap from it.
   */
  private long lastPingMs;
  private ProtoVersion protoVersion;
  // 一开始就是null
  private byte[] sessionKey = null;
  private Fetcher fetcher;
  private String challenge;
  /**
   * Device fields start empty rather than null; setChallenge reads udid.
   */
  private String connpt = "";
  private String model = "";
  private String os = "";
  private String udid = "";
  private String sdk = "";
  private String locale = "";
  private int andVer = 0;
  // the timer thread reads the users while application threads add them
  private Map<String, MimcUser> users = new ConcurrentHashMap<String, MimcUser>();
  private Channel channel;
  private Bootstrap bootstrap;
  // one event loop group serves every connect of this client
  private final NioEventLoopGroup group = new NioEventLoopGroup();

  public MessageClient(ProtoVersion protoVersion) {
    this(protoVersion, false);
  }

  /**
   * With needPing, the timer first fires after 5 seconds and then every 500 ms. Without it, no
   * timer exists and the caller must drive connect itself.
   */
  public MessageClient(ProtoVersion protoVersion, boolean needPing) {
    this.protoVersion = protoVersion;
    this.connState = ConnState.NOT_CONNECTED;
    this.fetcher = new DefaultFetcher();

    if (!needPing) {
      return;
    }

    this.lastPingMs = System.currentTimeMillis();
    this.pingTimer = new Timer();
    this.pingTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        pingTick();
      }
    }, 5000, 500);
  }

  public void pingTick() {
    loggerContainer.debug(".....ping_timer.....");
    
    // A failed connect leaves the state NOT_CONNECTED, so the next tick, 500 ms later, tries
    // again.
    if (this.connState == ConnState.NOT_CONNECTED) {
      this.connect();
      return;
    } else if (this.connState == ConnState.SOCK_CONNECTED) {
      return;
    } else {
      // Only reached once handshaken. Users with autoLogin who are not Online are logged in again,
      // and a failure for one user is logged without stopping the loop.
      for (MimcUser user : this.users.values()) {
        try {
          // 自动重登陆
          if (!user.isAutoLogin()) {
            loggerContainer.debug(".....ping_timer.....user:{}, autoLogin:{}", user.getUuid(), user.isAutoLogin());
            continue;
          }

          if (user.getOnlineStatus() == OnlineStatus.Online) {
            loggerContainer.debug(".....ping_timer.....user:{}, OnlineStatus:{}", user.getUuid(), user.getOnlineStatus());
            continue;
          }
          
          loggerContainer.debug(".....ping_timer.....user:{}, login", user.getUuid());
          user.login(); 
        } catch (Exception e) {
          loggerContainer.warn("RELOGIN, fail, chid:{}, uuid:{}, resource:{}, exception:{}", user.getChid(), user.getUuid(), user.resource(), e);
        }
      }
    }

    // 发送心跳
    long nowMs = System.currentTimeMillis();
    // For example, with the last ping at 100000 ms, a tick at 114900 gives 14900 < 15000 and
    // returns, while a tick at 115000 sends.
    if ((nowMs - this.lastPingMs) < (1000 * 15)) {
      return;
    }

    if (this.protoVersion == ProtoVersion.V6) {
      PingPacket ping = new PingPacket();
      this.sendPacket(ping);
    }

    // Updated even when the version is not V6 or sendPacket returned false, so the next attempt
    // waits another 15 seconds.
    this.lastPingMs = nowMs;
  }

  public void addUser(MimcUser user) {
    // A user with the same chid, uuid and trimmed resource replaces the one stored earlier.
    users.put(this.userKey(user.getChid(), user.getUuid(), user.resource()), user);
  }

  public MimcUser getUser(int chid, long uuid, String resource) {
    return users.get(this.userKey(chid, uuid, resource));
  }

  /**
   * Hands out the live concurrent map, so changes by the caller are seen by pingTick.
   */
  protected Map<String, MimcUser> getUsers() {
    return this.users;
  }

  /**
   * sync blocks the calling thread, possibly the timer thread, until the connect attempt ends.
   * Success clears sessionKey, so a new challenge must set it again before it is usable.
   */
  public boolean connect() {
    Fetcher.Endpoint fe = this.fetcher.fetch();
    try {
      this.bootstrap = new Bootstrap();
      this.bootstrap.group(this.group).channel(NioSocketChannel.class)
          .handler(new ChannelInit(this));

      ChannelFuture future = this.bootstrap.connect(fe.host, fe.port).sync();
      this.channel = future.channel();
      this.host = fe.host;
      this.port = fe.port;
      this.connState = ConnState.SOCK_CONNECTED;
      this.sessionKey = null;
      loggerContainer.info("Connection, success, fe: {}-{}", fe.host, fe.port);
      return true;
    } catch (Exception e) {
      loggerContainer.warn("Connection, failure, fe: {}-{}, Exception:", fe.host, fe.port, e);
      return false;
    }
  }

  private String userKey(int chid, long uuid, String resource) {
    // For example, chid 1, uuid 42 and resource " web " give "1-42-web".
    return String.format("%s-%s-%s", chid, uuid, resource.trim());
  }

  /**
   * Returns true once the write is queued, not once it is sent; a later write failure is only
   * logged by the listener.
   */
  public boolean sendPacket(Packet packet) {
    if (this.connState != ConnState.HANDSHAKE_CONNECTED) {
      return false;
    }

    ChannelFuture f = this.channel.writeAndFlush(packet);
    f.addListener(new ChannelFutureListener() {
      @Override
      public void operationComplete(ChannelFuture future) throws Exception {
        if (!future.isSuccess()) {
          loggerContainer.error("writeAndFlush failed");
        }
      }
    });
    return true;
  }

  public ProtoVersion getProtoVersion() {
    return protoVersion;
  }

  public byte[] getSessionKey() {
    return sessionKey;
  }

  public ConnState getConnState() {
    return connState;
  }

  public void setConnState(ConnState connState) {
    this.connState = connState;
  }

  public String getChallenge() {
    return challenge;
  }

  public void setChallenge(String challenge) {
    // The key joins the second half of udid with the second half of challenge. For example, a
    // 10-character udid gives characters 5 to 9, and an 8-character challenge gives characters 4
    // to 7. The challenge bytes are then encrypted with that key.
    this.challenge = challenge;
    String key = this.udid.substring(this.udid.length() / 2, this.udid.length())
        + challenge.substring(challenge.length() / 2, challenge.length());
    this.sessionKey = Cipher.encrypt(challenge.getBytes(), key.getBytes());
  }

  public String getConnpt() {
    return connpt;
  }

  public void setConnpt(String connpt) {
    this.connpt = connpt;
  }

  public String getModel() {
    return model;
  }

  public void setModel(String model) {
    this.model = model;
  }

  public String getOs() {
    return os;
  }

  public void setOs(String os) {
    this.os = os;
  }

  public String getUdid() {
    return udid;
  }

  public void setUdid(String udid) {
    this.udid = udid;
  }

  public String getSdk() {
    return sdk;
  }

  public void setSdk(String sdk) {
    this.sdk = sdk;
  }

  public String getLocale() {
    return locale;
  }

  public void setLocale(String locale) {
    this.locale = locale;
  }

  public int getAndVer() {
    return andVer;
  }

  public void setAndVer(int andVer) {
    this.andVer = andVer;
  }

  public void setFetcher(Fetcher fetcher) {
    this.fetcher = fetcher;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }
}
