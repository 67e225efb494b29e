/*
 * Wraps a user session built from a fetched token: it sends one-to-one, topic and pull packets and
 * passes received packets to a registered message handler. The constructor parses the token JSON,
 * creates the session and starts a daemon thread that calls scanAndCallBack. Each one-to-one or
 * topic packet sent is recorded in timeoutPackets under its packet id. A server ack seen by the
 * callback installed in registerMessageHandler removes the entry, and scanAndCallBack reports and
 * removes entries older than ten seconds. Incoming compound lists are acknowledged by their
 * highest sequence, filtered against sequences already seen, sorted and delivered in batches.
 */
package com.xiaomi.mimc.javasdk.user;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.message.client.Connection;
import com.xiaomi.message.handler.OnlineStatusHandler;
import com.xiaomi.mimc.javasdk.data.MIMCGroupMessage;
import com.xiaomi.mimc.javasdk.data.MIMCMessage;
import com.xiaomi.mimc.javasdk.data.MIMCServerAck;
import com.xiaomi.mimc.javasdk.handler.MIMCMessageHandler;
import com.xiaomi.mimc.javasdk.handler.MIMCOnlineStatusHandler;
import com.xiaomi.mimc.javasdk.handler.MIMCTokenFetcher;
import com.xiaomi.mimc.javasdk.log.LoggerContainer;
import com.xiaomi.mimc.proto.MimcProto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class User {

  LoggerContainer loggerContainer = LoggerContainer.instance();
  /**
   * Ten random letters fixed for this instance; together with the counter below it keeps packet
   * ids from different User objects apart.
   */
  private String prefix = RandomStringUtils.randomAlphabetic(10);
  /**
   * Incremented before use, so the first packet id of an instance ends in -1.
   */
  private AtomicLong indexer = new AtomicLong();
  private com.xiaomi.UserSession user;
  private String appAccount;
  private long appId;
  private String appPackage;
  /**
   * Stays null until registerMessageHandler receives a non-null handler; incoming packets are only
   * parsed and delivered after that call installs the session callback.
   */
  private MIMCMessageHandler messageHandler;
  /**
   * Holds the sequence of every packet taken from a compound list that matched this resource; a
   * sequence seen again is skipped, and entries are only ever added.
   */
  private Set<Long> sequencesReceived = new HashSet<>();
  /**
   * Keyed by packet id: the send methods add entries, a server ack or the timeout scan removes
   * them, and the scanner thread iterates it while other threads may change it.
   */
  private ConcurrentMap<String, TimeoutPacket> timeoutPackets = new ConcurrentHashMap<>();
  private MIMCTokenFetcher tokenFetcher;

  /**
   * The shorter constructors fill in what they omit: resource "pc_java", autoLogin true and ping
   * true.
   */
  public User(long appId, String appAccount,
      MIMCTokenFetcher tokenFetcher) throws Exception {
    this(appId, appAccount, "pc_java", tokenFetcher, true);
  }

  public User(long appId, String appAccount,
      MIMCTokenFetcher tokenFetcher, boolean autoLogin) throws Exception {
    this(appId, appAccount, "pc_java", tokenFetcher, autoLogin);
  }

  public User(long appId, String appAccount,
      MIMCTokenFetcher tokenFetcher, boolean autoLogin, boolean ping) throws Exception {
    this(appId, appAccount, "pc_java", tokenFetcher, autoLogin, ping);
  }

  public User(long appId, String appAccount, String resource,
      MIMCTokenFetcher tokenFetcher) throws Exception {
    this(appId, appAccount, resource, tokenFetcher, true);
  }

  public User(long appId, String appAccount, String resource,
      MIMCTokenFetcher tokenFetcher, boolean autoLogin) throws Exception {
    this(appId, appAccount, resource, tokenFetcher, autoLogin, true);
  }

  /**
   * The token is fetched once and synchronously; its JSON needs a "data" object with appPackage,
   * miChid, miUserId as a decimal string, miUserSecurityKey and token, and any missing key or bad
   * number throws from here before the scanner thread starts.
   */
  public User(long appId, String appAccount, String resource,
      MIMCTokenFetcher tokenFetcher, boolean autoLogin, boolean ping) throws Exception {
    this.appId = appId;
    this.appAccount = appAccount;
    String tokenStr = tokenFetcher.fetchToken();
    JSONObject tokenJson = new JSONObject(tokenStr);
    JSONObject tokenData = tokenJson.getJSONObject("data");
    this.appPackage = tokenData.getString("appPackage");

    // The channel id is cast to short, so only its low 16 bits reach the session.
    user = new com.xiaomi.UserSession((short) tokenData.getInt("miChid"),
        Long.valueOf(tokenData.getString("miUserId")),
        resource,
        new Connection(com.xiaomi.message.common.Constants.ProtocolVersion.V6, ping),
        autoLogin);
    user.setSecurityKey(tokenData.getString("miUserSecurityKey"));
    user.setToken(tokenData.getString("token"));

    // The polling loop never exits, and an exception only logs and waits for the next tick.
    // Timeouts are therefore checked about every 200 ms. It is a daemon, so it does not keep the
    // JVM running.
    Thread scanner = new Thread() {
      @Override
      public void run() {
        while (true) {
          try {
            Thread.sleep(200);
            scanAndCallBack();
          } catch (Exception e) {
            loggerContainer.error("Thread is exception in timeout thread", e);
          }
        }
      }
    };
    scanner.setDaemon(true);
    scanner.start();
  }

  // reports sent packets that got no server ack within 10 seconds and forgets them
  public void scanAndCallBack() throws InvalidProtocolBufferException {
    List<String> packetIdReadyToDelete = new ArrayList<>();
    // Example: an entry recorded at t=1000 ms is skipped by every scan before t=11000 ms, so with
    // the 200 ms poll its callback comes 10 to roughly 10.2 seconds after it was recorded.
    for (Map.Entry<String, TimeoutPacket> entrySet : timeoutPackets.entrySet()) {
      MimcProto.Packet mimcPacket = entrySet.getValue().getMimcPacket();
      if (System.currentTimeMillis() - entrySet.getValue().getTimestamp() < 10 * 1000) {
        continue;
      }
      // Packets of other types, and any packet while no message handler is registered, are
      // dropped silently with no callback.
      if (mimcPacket.getType() == MimcProto.PacketType.P2P_MESSAGE) {
        // A payload that fails to parse throws out of the scan before the removal pass, so no
        // entry from this pass is removed and handlers already called in it may be called again
        // for the same packets on the next tick.
        MimcProto.P2PMessage p2p = MimcProto.P2PMessage.parseFrom(mimcPacket.getPayload());
        // Sequence and timestamp come from the stored packet; the send methods never set them, so
        // they hold the protobuf default values.
        MIMCMessage p2pMessage = new MIMCMessage(
            mimcPacket.getPacketId(), mimcPacket.getSequence(),
            p2p.getFrom().getAppAccount(), p2p.getFrom().getResource(),
            p2p.getPayload().toByteArray(), mimcPacket.getTimestamp());
        if (this.messageHandler != null) {
          this.messageHandler.handleSendMessageTimeout(p2pMessage);
        }
      } else if (mimcPacket.getType() == MimcProto.PacketType.P2T_MESSAGE) {
        MimcProto.P2TMessage p2t = MimcProto.P2TMessage.parseFrom(mimcPacket.getPayload());
        MIMCGroupMessage p2tMessage = new MIMCGroupMessage(
            mimcPacket.getPacketId(), mimcPacket.getSequence(),
            p2t.getFrom().getAppAccount(), p2t.getFrom().getResource(), p2t.getTo().getTopicId(),
            p2t.getPayload().toByteArray(), mimcPacket.getTimestamp()
        );
        if (this.messageHandler != null) {
          this.messageHandler.handleSendGroupMessageTimeout(p2tMessage);
        }
      }
      // Every expired entry is removed whatever its type, so each one is reported at most once
      // unless the scan throws.
      packetIdReadyToDelete.add(mimcPacket.getPacketId());
    }
    for (String packetId : packetIdReadyToDelete) {
      timeoutPackets.remove(packetId);
    }
  }

  public boolean login() throws Exception {
    // Without a connected socket, a connected handshake or a successful connect(), login is not attempted
    // and false is returned.
    if (!(user.getConnection().getState() == Connection.State.SOCK_CONNECTED
        || user.getConnection().getState() == Connection.State.HANDSHAKE_CONNECTED
        || user.getConnection().connect())) {
      return false;
    }
    return user.login();
  }

  /**
   * With prefix P, successive ids are P-1, P-2 and so on; incrementAndGet keeps them distinct when
   * several threads send at once.
   */
  private String createPacketId() {
    return this.prefix + "-" + this.indexer.incrementAndGet();
  }

  public String sendMessage(String toAppAccount, byte[] msg) {
    return sendMessage(toAppAccount, msg, true);
  }

  /**
   * Returns the new packet id, or null when the session's send returns false; the receiving side
   * gets only the app id and account, and an empty target resource passes the resource check on
   * receipt.
   */
  public String sendMessage(String toAppAccount, byte[] msg, boolean ifStore) {
    MimcProto.UserInfo.Builder fromUser = MimcProto.UserInfo.newBuilder();
    fromUser.setAppId(this.appId);
    fromUser.setAppAccount(this.appAccount);
    fromUser.setUuid(this.getUuid());
    fromUser.setResource(this.resource());

    MimcProto.UserInfo.Builder toUser = MimcProto.UserInfo.newBuilder();
    toUser.setAppId(this.appId);
    toUser.setAppAccount(toAppAccount);

    MimcProto.P2PMessage.Builder p2pBuilder = MimcProto.P2PMessage.newBuilder();
    p2pBuilder.setFrom(fromUser);
    p2pBuilder.setTo(toUser);
    // copyFrom copies the bytes, so changing msg after the call leaves the packet unchanged; a
    // null msg throws.
    p2pBuilder.setPayload(ByteString.copyFrom(msg));
    p2pBuilder.setIfStore(ifStore);

    MimcProto.Packet.Builder packetBuilder = MimcProto.Packet.newBuilder();
    String packetId = this.createPacketId();
    packetBuilder.setPacketId(packetId);
    packetBuilder.setPackage(this.appPackage);
    packetBuilder.setType(MimcProto.PacketType.P2P_MESSAGE);
    packetBuilder.setPayload(p2pBuilder.build().toByteString());
    TimeoutPacket timeoutPacket = new TimeoutPacket(
        packetBuilder.build(), System.currentTimeMillis());

    // The entry is stored before sending so an ack that arrives quickly finds it to remove, and it
    // stays even when send returns false, so a failed send is still reported as a timeout ten
    // seconds later.
    timeoutPackets.put(packetId, timeoutPacket);
    if (this.user.send(packetId, packetBuilder.build().toByteArray())) {
      this.loggerContainer
          .debug("SEND_PACKET, PACKET:{}", packetBuilder.build());
      return packetId;
    } else {
      return null;
    }
  }

  public String sendGroupMessage(Long topicId, byte[] msg) {
    return sendGroupMessage(topicId, msg, true);
  }

  /**
   * Follows the same steps as sendMessage but addresses a topic, and timeouts are reported through
   * the group-timeout callback.
   */
  public String sendGroupMessage(Long topicId, byte[] msg, boolean ifStore) {
    MimcProto.UserInfo.Builder from = MimcProto.UserInfo.newBuilder();
    from.setAppId(this.appId);
    from.setAppAccount(this.appAccount);
    from.setUuid(this.getUuid());
    from.setResource(this.resource());

    MimcProto.TopicInfo.Builder to = MimcProto.TopicInfo.newBuilder();
    to.setAppId(this.appId);
    // topicId is unboxed here, so a null topicId throws NullPointerException before anything is
    // recorded or sent.
    to.setTopicId(topicId);

    MimcProto.P2TMessage.Builder p2tBuilder = MimcProto.P2TMessage.newBuilder();
    p2tBuilder.setFrom(from);
    p2tBuilder.setTo(to);
    p2tBuilder.setPayload(ByteString.copyFrom(msg));
    p2tBuilder.setIsStore(ifStore);

    MimcProto.Packet.Builder packetBuilder = MimcProto.Packet.newBuilder();
    String packetId = this.createPacketId();
    packetBuilder.setPacketId(packetId);
    packetBuilder.setPackage(this.appPackage());
    packetBuilder.setType(MimcProto.PacketType.P2T_MESSAGE);
    packetBuilder.setPayload(p2tBuilder.build().toByteString());
    TimeoutPacket timeoutPacket = new TimeoutPacket(
        packetBuilder.build(), System.currentTimeMillis());

    timeoutPackets.put(packetId, timeoutPacket);
    if (this.user.send(packetId, packetBuilder.build().toByteArray())) {
      this.loggerContainer
          .debug("SEND_PACKET, PACKET:{}", packetBuilder.build());
      return packetId;
    } else {
      return null;
    }
  }

  /**
   * The pull packet is not added to timeoutPackets, so no timeout callback is ever made for it;
   * the id is returned only when the session accepts the send.
   */
  public String pull() {
    MimcProto.PullMessage.Builder pullPacket = MimcProto.PullMessage.newBuilder();
    pullPacket.setUuid(this.getUuid());
    pullPacket.setResource(this.resource());

    MimcProto.Packet.Builder mimcPacket = MimcProto.Packet.newBuilder();
    mimcPacket.setPacketId(this.createPacketId());
    mimcPacket.setPackage(this.appPackage);
    mimcPacket.setType(MimcProto.PacketType.PULL);
    mimcPacket.setPayload(pullPacket.build().toByteString());
    // build() runs three times on the same builder, and each result carries the same fields, so
    // the id sent and the id returned match.
    if (this.user.send(mimcPacket.build().getPacketId(), mimcPacket.build().toByteArray())) {
      return mimcPacket.build().getPacketId();
    } else {
      return null;
    }
  }

  public boolean logout() {
    return user.logout();
  }

  public void registerOnlineStatusHandler(final MIMCOnlineStatusHandler handler) {
    // A null handler is logged and ignored, and nothing is set on the session.
    if (handler == null) {
      this.loggerContainer.error("OnlineStatusHandler, HandlerIsNull");
      return;
    }
    user.setHandler(new OnlineStatusHandler() {
      @Override
      public void onlineStatusChanged(com.xiaomi.message.common.Constants.OnlineStatus status, String errType, String errReason, String errDescription) {
        // Only the Online status maps to true; every other status is reported as false together
        // with the error details.
        handler.statusChange(status == com.xiaomi.message.common.Constants.OnlineStatus.Online, errType, errReason, errDescription);
      }
    });

  }

  public void registerFrontendPeerFetcher(com.xiaomi.message.frontend.Frontend peerFetcher) {
    this.user.getConnection().setFrontend(peerFetcher);
  }

  public void registerMessageHandler(final MIMCMessageHandler messageHandler) {
    if (messageHandler == null) {
      this.loggerContainer.error("MIMCMessageHandler, HandlerIsNull");
      return;
    }
    this.messageHandler = messageHandler;
    // Server acks are passed on and end timeout tracking, compound lists are acknowledged and
    // delivered, and every other packet type is dropped.
    user.setMessageHandler(new com.xiaomi.message.handler.MessageHandler() {
      @Override
      public void onMessage(int chid, long uuid, String packetId, byte[] payload) {
        // A channel or uuid mismatch only logs a warning; the packet is still processed.
        if (chid != 9 || uuid != getUuid()) {
          loggerContainer.warn("RECV_PACKET, MESSAGE_HANDLER, USER_INFO_NOT_MATCH.");
        }
        try {
          MimcProto.Packet packet = MimcProto.Packet.parseFrom(payload);
          loggerContainer.info("RECV_PACKET, chid:{}, uuid:{}, packetId:{}, type:{}",
              chid, uuid, packet.getPacketId(), packet.getType());
          if (packet.getType() == MimcProto.PacketType.PACKET_ACK) {
            MimcProto.PacketAck packetAck = MimcProto.PacketAck.parseFrom(packet.getPayload());
            MIMCServerAck serverAck = new MIMCServerAck(packetAck.getPacketId(),
                packetAck.getSequence(), packetAck.getTimestamp());
            messageHandler.handleServerAck(serverAck);
            // An ack for an id that is no longer tracked, because it already timed out or was
            // never tracked, still reaches the handler, and this remove then does nothing.
            timeoutPackets.remove(packetAck.getPacketId());
            return;
          } else if (packet.getType() != MimcProto.PacketType.COMPOUND) {
            return;
          }
          MimcProto.PacketList packetList = MimcProto.PacketList.parseFrom(packet.getPayload());
          // Only a list addressed to this resource is acknowledged and delivered; any other list
          // is skipped whole with a warning and no sequence ack is sent.
          if (resource().equals(packetList.getResource())) {
            String ackPacketId = createPacketId();
            MimcProto.Packet.Builder packetBuilder = MimcProto.Packet.newBuilder();
            packetBuilder.setPacketId(ackPacketId);
            packetBuilder.setPackage(appPackage());
            packetBuilder.setType(MimcProto.PacketType.SEQUENCE_ACK);
            MimcProto.SequenceAck.Builder sequenceAck = MimcProto.SequenceAck.newBuilder();

            sequenceAck.setUuid(packetList.getUuid());
            sequenceAck.setResource(packetList.getResource());
            // One sequence ack carrying the list's maximum sequence is sent per list, however many
            // packets the list holds.
            sequenceAck.setSequence(packetList.getMaxSequence());
            packetBuilder.setPayload(sequenceAck.build().toByteString());
            // The send result is not checked, so delivery below goes ahead even when the ack was
            // not sent.
            user.send(packet.getPacketId(), packetBuilder.build().toByteArray());
            loggerContainer.info("SEND_PACKET, SEQUENCE_ACK, packetId:{}, maxSequence:{}",
                packet.getPacketId(),
                packetList.getMaxSequence());
            // deliver messages to up layer
            int packetNum = packetList.getPacketsCount();
            List<MIMCMessage> p2pMessages = new LinkedList<MIMCMessage>();
            List<MIMCGroupMessage> p2tMessages = new LinkedList<MIMCGroupMessage>();
            for (int i = 0; i < packetNum; i++) {
              MimcProto.Packet p = packetList.getPackets(i);
              // The sequence is recorded before the type and resource checks, so a packet dropped
              // below for a resource mismatch or an invalid type is also skipped if it arrives
              // again.
              if (sequencesReceived.contains(p.getSequence())) {
                loggerContainer
                    .warn("RECV_PACKET, IGNORE, RECEIVED_AGAGIN, sequence: {}", p.getSequence());
                continue;
              } else {
                sequencesReceived.add(p.getSequence());
              }
              if (p.getType() == MimcProto.PacketType.P2P_MESSAGE) {
                MimcProto.P2PMessage p2p = MimcProto.P2PMessage.parseFrom(p.getPayload());
                // An empty target resource is accepted by any resource of the account; a different
                // non-empty resource drops the message.
                if (!StringUtils.isEmpty(p2p.getTo().getResource()) &&
                    !resource().equals(p2p.getTo().getResource())) {
                  loggerContainer
                      .warn("RECV_PACKET, PACKET, RESOURCE_NOT_MATCH, {}!={}", resource(),
                          p2p.getTo().getResource());
                  continue;
                }
                loggerContainer.info("RECV_PACKET, PACKET, packet:{}", p);

                p2pMessages.add(new MIMCMessage(p.getPacketId(), p.getSequence(),
                    p2p.getFrom().getAppAccount(),
                    p2p.getFrom().getResource(), p2p.getPayload().toByteArray(),
                    p.getTimestamp()));
              } else if (p.getType() == MimcProto.PacketType.P2T_MESSAGE) {
                MimcProto.P2TMessage p2t = MimcProto.P2TMessage.parseFrom(p.getPayload());
                p2tMessages.add(new MIMCGroupMessage(
                    p.getPacketId(), p.getSequence(),
                    p2t.getFrom().getAppAccount(), p2t.getFrom().getResource(),
                    p2t.getTo().getTopicId(),
                    p2t.getPayload().toByteArray(), p.getTimestamp()));
              } else {
                loggerContainer
                    .warn("RECV_PACKET, INVALID_TYPE, TYPE:{}", p.getType());
              }
            }

            // Sorting uses the messages' own compareTo order; one-to-one messages are handed over
            // before topic messages, each kind as one list, and an empty kind causes no call.
            if (p2pMessages.size() > 0) {
              Collections.sort(p2pMessages);
              messageHandler.handleMessage(p2pMessages);
            }
            if (p2tMessages.size() > 0) {
              Collections.sort(p2tMessages);
              messageHandler.handleGroupMessage(p2tMessages);
            }
          } else {
            loggerContainer.warn("RECV_PACKET, PACKET_LIST, RESOURCE_NOT_MATCH, {}!={}",
                resource(), packetList.getResource());
          }
        } catch (Exception e) {
          loggerContainer.warn("Exception:", e);
        }
      }
    });
  }

  public void addClientAttr(String key, String value) {
    user.addClientAttr(key, value);
  }

  public void addCloudAttr(String key, String value) {
    user.addCloudAttr(key, value);
  }

  /**
   * These accessors read the session on every call, so they reflect its current state.
   */
  public long getUuid() {
    return user.getUuid();
  }

  public String getToken() {
    return user.getToken();
  }

  public String resource() {
    return user.resource();
  }

  public String appPackage() {
    return this.appPackage;
  }

  /**
   * True only while the session reports the Online status.
   */
  public boolean isOnline() {
    return user.getStatus() == com.xiaomi.message.common.Constants.OnlineStatus.Online;
  }

  public String appAccount() {
    return this.appAccount;
  }
}
