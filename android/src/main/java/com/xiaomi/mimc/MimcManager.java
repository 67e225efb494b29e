/*
 * Runs one login session over the push channel: it opens and closes the channel, keeps the token
 * and security key, and turns incoming intents into status changes and message callbacks. Work
 * arrives as ChannelEvents through dispatch, or as broadcast intents through handleIntent, which
 * first restores a saved user so that user is never null afterward. Received batches are
 * deduplicated by sequence and acknowledged. Sent packets are tracked in PacketSender until a
 * server ack removes them or handleTimeout reports them. Credentials and the resource are kept in
 * the "mimc" SharedPreferences, so a later process can reopen the same session.
 */
package com.xiaomi.mimc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

final class MimcManager implements MimcOnlineStatusListener {

    private String token;
    private String securityKey;
    private ConnectionManager connection;
    private User user;
    private SharedPreferences preferences;
    /**
     * Sequences already delivered in this session. resetSession clears it, so deduplication never
     * spans two sessions.
     */
    private HashSet<Long> receivedSequences = new HashSet<>();
    /**
     * Starts at 0, so the first ping goes out unless the device booted under 30 seconds ago.
     */
    private long lastRequestTime;
    private PacketSender packetSender;

    static MimcManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * MimcClient.context must already be set, because the constructor reads it for both the
     * connection and the preferences.
     */
    MimcManager() {
        connection = ConnectionManager.getInstance(MimcClient.context);
        preferences = MimcClient.context.getSharedPreferences("mimc", Context.MODE_PRIVATE);
        packetSender = new PacketSender(this);
    }

    /**
     * user must be set first. The status is stored on the user before the listener runs, so a
     * listener that calls getTokenFor already sees the new status.
     */
    @Override
    public void onStatusChanged(int status, int type, String reason) {
        user.onlineStatus = status;
        MimcOnlineStatusListener listener = user.getOnlineStatusListener();
        if (listener != null) {
            listener.onStatusChanged(status, type, reason);
        }
    }

    /**
     * Event type 3 is also how sendAck's packets arrive, so acks take the same sendPacket path as
     * messages.
     */
    void dispatch(ChannelEvent event) {
        switch (event.type) {
            case 1:
                login((User) event.data);
                break;
            case 2:
                resetSession();
                break;
            case 3:
                sendPacket((Packet) event.data);
                break;
            case 4:
                sendPing((User) event.data);
                break;
            default:
                event.run();
                break;
        }
    }

    void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Only intents for channel "9", the channel login opens, are handled. Anything else is
        // left for other listeners.
        if (!"9".equals(intent.getStringExtra("ext_chid"))) {
            return;
        }
        // Called before any branch because each of them reads user, and an intent can arrive
        // before login in this process.
        loadSavedUser();
        String action = intent.getAction();
        if ("com.xiaomi.push.new_msg".equals(action)) {
            byte[] packetRaw = intent.getByteArrayExtra("ext_raw_packet");
            try {
                Packet packet = Packet.parseFrom(packetRaw);
                Logger.debug("MIMC RCV packet: " + packet.getPacketId());
                handlePacket(packet);
            } catch (PacketParseException e) {
                Logger.info("Parse MIMCPacket failure:" + e.getMessage());
            }
        } else if ("com.xiaomi.push.service_started".equals(action)) {
            // ignore
        } else if ("com.xiaomi.push.channel_opened".equals(action)) {
            // Status 1 comes only from a successful open, and it is the status getTokenFor
            // requires before it hands out the token.
            if (intent.getBooleanExtra("ext_succeeded", false)) {
                onStatusChanged(1, 0, null);
            } else {
                String reason = intent.getStringExtra("ext_reason_msg");
                int type = intent.getIntExtra("ext_reason", 0);
                onStatusChanged(2, type, reason);
            }
        } else if ("com.xiaomi.push.channel_closed".equals(action)) {
            int error = intent.getIntExtra("ext_reason", 0);
            // For reason 15 the connection is reset before listeners learn of the close, so they
            // never see the old connection state.
            if (error == 15) {
                connection.reset();
            }
            onStatusChanged(3, error, null);

        } else if ("com.xiaomi.push.kicked".equals(action)) {
            String result = intent.getStringExtra("ext_kick_type");
            String reason = intent.getStringExtra("ext_kick_reason");
            // Kick types and reasons not matched below, including a "cancel" kick for any reason
            // other than multi-login, change no status.
            if ("cancel".equals(result)) {
                if ("multi-login".equals(reason)) {
                    onStatusChanged(3, 6, reason);
                }

            } else if ("auth".equals(result)) {
                if ("token-expired".equals(reason) || "invalid-token".equals(reason)) {
                    onStatusChanged(3, 5, reason);
                    try {
                        // The session logs in again only if a fresh token was stored. An exception
                        // from login is swallowed, leaving the status at 3.
                        if (refreshToken()) {
                            user.login();
                        }
                    } catch (MimcException ioe) {
                    }
                } else if ("not-bind".equals(reason)) {
                    onStatusChanged(3, -1, reason);
                }
            } else if ("modify".equals(result)) {
                if ("invalid-pid".equals(reason)) { //pid错误
                }
            } else if ("wait".equals(result)) {
                onStatusChanged(3, -1, reason);
            }
        }
    }


    private void handlePacket(Packet packet) {
        // A user restored by loadSavedUser has no handler: its packets are left unacked, for the
        // server to push again.
        if (user.messageHandler == null) {
            return;
        }
        try {
            // Types other than 4 and 6 are dropped without a reply.
            switch (packet.getType()) {
                case 4: // server ack
                    ServerAckPacket serverAckPacket = ServerAckPacket.parseFrom(packet.getPayload().toByteArray());
                    // The confirmed packet leaves PacketSender before the handler is told, so it
                    // can no longer time out once handleServerAck runs.
                    sendRaw(serverAckPacket.getPacketId());
                    user.messageHandler.handleServerAck(serverAckPacket.getPacketId());
                    break;
                case 6: // batch of pushed packets
                    PushBatchPacket batchPacket = PushBatchPacket.parseFrom(packet.getPayload().toByteArray());
                    List<Packet> packetList = batchPacket.getPackets();
                    ArrayList<MIMCMessage> messages = new ArrayList<>();
                    ArrayList<MIMCGroupMessage> groupMessages = new ArrayList<>();
                    HashSet<Long> batchSequences = new HashSet<>();
                    for (Packet p : packetList) {
                        // A sequence already seen, earlier or in this batch, is skipped, so a
                        // redelivered packet is skipped.
                        if (receivedSequences.contains(p.getSequence())
                                || !batchSequences.add(p.getSequence())) {
                            continue;
                        }
                        // Types 1 and 2 become direct and group messages. Any other type is
                        // logged, but its sequence was already added above, so a redelivery is
                        // skipped.
                        if (p.getType() == 1) {
                            MIMCMessage tp = MessageUtils.toChatMessage(p);
                            messages.add(tp);
                        } else if (p.getType() == 2) {
                            MIMCGroupMessage gp = MessageUtils.toGroupMessage(p);
                            groupMessages.add(gp);
                        } else {
                            Logger.info("Bad type :" + p.getType());
                        }
                    }
                    // Recorded only once every packet has parsed.
                    receivedSequences.addAll(batchSequences);
                    if (messages.size() > 0) {
                        user.messageHandler.handleMessage(messages);
                    }
                    if (groupMessages.size() > 0) {
                        user.messageHandler.handleGroupMessage(groupMessages);
                    }
                    // Acknowledges the batch's own sequence, even when every packet in it was
                    // skipped. A parse error aborts the batch with no callbacks, no ack and no
                    // sequence recorded, so the batch is taken whole when it comes again.
                    sendAck(packet.getSequence());
                    break;
                default:
                    break;
            }
        } catch (PacketParseException ioe) {
            Logger.info("Faile to parse packet id = " + packet.getPacketId());
        }
    }

    /**
     * The ack names this client's uuid and resource together with the sequence it confirms.
     */
    private void sendAck(long seq) {
        AckBuilder ackBuilder = new AckBuilder();
        ackBuilder.setUuid(user.getUserInfo().getUuid());
        ackBuilder.setResource(user.getUserInfo().getResource());
        ackBuilder.setSequence(seq);
        Packet packet = new Packet();
        packet.setPacketId(MessageUtils.nextPacketId());
        packet.setPayload(PayloadCodec.wrap(ackBuilder.toByteArray()));
        packet.setType(3);
        // Posted as event type 3, which dispatch routes to sendPacket.
        ChannelEvent event = new ChannelEvent(3, packet);
        Logger.info("ack sequence:" + seq);
        event.post();
    }


    /**
     * Returns true only when the fetched JSON gives a non-empty token and security key and a
     * non-zero miUserId. On false, the token and key held before are kept.
     */
    private boolean refreshToken() {
        // A user restored by loadSavedUser has no token fetcher.
        String resultString = user.tokenFetcher == null ? null : user.tokenFetcher.fetchToken();
        if (TextUtils.isEmpty(resultString)) {
            return false;
        }
        try {
            JSONObject resultJson = new JSONObject(resultString);
            String fetchedToken = resultJson.optString("token");
            String fetchedSecurityKey = resultJson.optString("miUserSecurityKey");
            String miUserId = resultJson.optString("miUserId", "");
            // A missing miUserId becomes "", and Long.valueOf("") throws NumberFormatException,
            // which the catch below turns into false.
            long uuid = Long.valueOf(miUserId);
            if (TextUtils.isEmpty(fetchedToken) || TextUtils.isEmpty(fetchedSecurityKey) || uuid == 0) {
                return false;
            }
            token = fetchedToken;
            securityKey = fetchedSecurityKey;
            user.getUserInfo().setUuid(uuid);
            // For example, {"token":"t","miUserSecurityKey":"k","miUserId":"123"} stores uuid 123
            // with token "t" and key "k", beside the current app id and account. The resource is
            // saved by login, not here.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("appid", user.getUserInfo().getAppId());
            editor.putString("appaccount", user.getUserInfo().getAppAccount());
            editor.putLong("uuid", uuid);
            editor.putString("token", token);
            editor.putString("security", securityKey);
            editor.apply();
            return true;
        } catch (JSONException | NumberFormatException e) {
            Logger.info("fetch token failured");
            return false;
        }
    }

    /**
     * Runs only while no user exists. Missing keys fall back to 0 or "", so a device that never
     * logged in gets a user with app id 0 and uuid 0.
     */
    private void loadSavedUser() {
        if (user == null) {
            long appId = preferences.getLong("appid", 0);
            String appAccount = preferences.getString("appaccount", "");
            long uuid = preferences.getLong("uuid", 0);
            String resource = preferences.getString("res", "");
            String token = preferences.getString("token", "");
            String security = preferences.getString("security", "");
            user = new User(appId, appAccount);
            user.getUserInfo().setUuid(uuid);
            user.getUserInfo().setResource(resource);
            this.token = token;
            this.securityKey = security;
        }
    }

    /**
     * 获取密令
     */
    String getTokenFor(User caller) {
        // user.equals decides who may have the token, so a different User instance that equals the
        // current one is also served.
        if (user != null && user.equals(caller) && caller.onlineStatus == 1) {
            return token;
        }
        return null;
    }

    void login(User newUser) {

        boolean forceRefreshToken = false;
        // A switch to a different user closes the old channel and drops its credentials, so none
        // of them carry over.
        if (user != null && !user.equals(newUser)) {
            resetSession();
            forceRefreshToken = true;
            token = null;
            securityKey = null;
        }

        user = newUser;
        long appId = preferences.getLong("appid", 0);
        String appAccount = preferences.getString("appaccount", "");
        long uuid = preferences.getLong("uuid", 0);
        String resource = preferences.getString("res", "");
        String savedToken = preferences.getString("token", "");
        String security = preferences.getString("security", "");
        // Saved credentials are reused only when they belong to the same app id and account and a
        // token was saved. Otherwise a refresh is forced.
        if (appId != user.getUserInfo().getAppId()
                || !appAccount.equals(user.getUserInfo().getAppAccount()) || TextUtils.isEmpty(savedToken)) {
            forceRefreshToken = true;
        } else {
            token = savedToken;
            securityKey = security;
            user.getUserInfo().setUuid(uuid);
        }
        // refreshToken's result is not checked here, so the channel opens with whatever token and
        // key are held afterward.
        if (forceRefreshToken || TextUtils.isEmpty(token) ) {
            refreshToken();
        }
        // The resource is generated once, as six random characters saved under "res", and is then
        // reused by every later login on this install.
        if (TextUtils.isEmpty(resource)) {
            resource = MessageUtils.randomString(6);
            preferences.edit().putString("res", resource).apply();
        }
        user.getUserInfo().setResource(resource);
        final String uuidString = user.getUserInfo().getUuid() + "@xiaomi.com/" + resource;
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("v", "1"));
        List<NameValuePair> options = new ArrayList<>();
        options.add(new BasicNameValuePair("cap", ""));
        options.add(new BasicNameValuePair("v", Integer.toString(10102)));
        ConnectionManager.getInstance(MimcClient.context).openChannel(uuidString, "9", token, "XIAOMI-PASS", securityKey, false, options, params);
    }

    /**
     * Clearing the sequences lets a new session deliver sequence numbers that the old one had
     * already seen.
     */
    void resetSession() {
        connection.closeChannel(user.getUserInfo());
        receivedSequences.clear();
    }

    void sendPing(User caller) {
        long now = SystemClock.elapsedRealtime();
        // elapsedRealtime does not jump when the wall clock changes. A call within 30 000 ms of
        // the last sent ping does nothing.
        if (now - lastRequestTime < 30 * 1000) {
            return;
        }
        lastRequestTime = now;
        PingBuilder pingBuilder = new PingBuilder();
        pingBuilder.setUuid(user.getUserInfo().getUuid());
        pingBuilder.setResource(user.getUserInfo().getResource());
        Packet packet = new Packet();
        packet.setPayload(PayloadCodec.wrap(pingBuilder.toByteArray()));
        packet.setPacketId(MessageUtils.nextPacketId());
        packet.setType(5);
        // Pings go straight to the connection without scheduleSend, so they are never tracked for
        // a timeout.
        connection.sendPacket(user.getUserInfo(), packet);
    }

    /**
     * The packet is put on the wire first and only then tracked for a confirmation.
     */
    void sendPacket(Packet packet) {
        connection.sendPacket(user.getUserInfo(), packet);
        scheduleSend(packet);
    }

    //记录超时时间，等待服务器确认
    public void scheduleSend(Packet packet) {
        if (packet != null) {
            // The deadline is 10 seconds after scheduling, so a packet scheduled at 50 000 ms is
            // due at 60 000 ms.
            packet.setTimeoutTime(SystemClock.elapsedRealtime() + 10 * 1000);
            packetSender.add(packet);
        }
    }

    //收到服务器确认后移除等待中的包
    public void sendRaw(String packetid) {
        // Called with the id from a server ack, so the matching sent packet stops waiting for its
        // deadline.
        packetSender.remove(packetid);
    }

    /**
     * Type 1 packets go to handleSendTimeout and type 2 to handleGroupSendTimeout. Any other type
     * is dropped.
     */
    public void handleTimeout(Packet packet) {
        try {
            if (packet.getType() == 1) {
                user.getMessageHandler().handleSendTimeout(MessageUtils.toTimeoutMessage(packet));
            } else if (packet.getType() == 2) {
                user.getMessageHandler().handleGroupSendTimeout(MessageUtils.toGroupTimeoutMessage(packet));
            }
        } catch (PacketParseException e) {
            Logger.info("Handle timeout message failure: " + e.getMessage());
        }
    }
}
