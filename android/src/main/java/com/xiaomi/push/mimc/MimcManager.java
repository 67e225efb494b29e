/*
 * Runs the client side of one MIMC session over the push channel. User calls queue MimcTasks, and
 * dispatchTask turns them into a bind, a close, a packet send or a ping. The push service's
 * intents come back through handleIntent. Only channel "9" is handled; its status changes go to
 * the user's listener, and its message batches are parsed, filtered by sequence, handed to the
 * user's handler and acked. The bound user, token, security key and delivered sequences are shared
 * between the two paths. appid, account, uuid, token, security key and resource are kept in the
 * "mimc" preferences, so a restarted process can restore the user before any intent is handled.
 */
package com.xiaomi.push.mimc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import com.xiaomi.mimc.AckBuilder;
import com.xiaomi.mimc.Logger;
import com.xiaomi.mimc.Packet;
import com.xiaomi.mimc.PacketParseException;
import com.xiaomi.mimc.Payload;
import com.xiaomi.mimc.PingBuilder;
import com.xiaomi.mimc.PushBatchPacket;
import com.xiaomi.mimc.ServerAckPacket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

final class MimcManager implements MimcOnlineStatusListener {

    private PushChannel channel;
    private User user;
    private String token;
    private String securityKey;
    /**
     * Boot-clock milliseconds of the last ping sent; it starts at 0, so the first pull goes
     * through once the device has been up 30 s.
     */
    private long lastPingTime;
    /**
     * Sequences already handed to the handler in this session; only clearSession empties it, so it
     * grows with every delivered message until then.
     */
    private HashSet<Long> receivedSequences = new HashSet<Long>();
    private SharedPreferences preferences;

    static MimcManager getInstance() {
        return ManagerHolder.instance;
    }

    /**
     * Both calls read MimcClient.context, so it must be set before the first instance; the test
     * helper calls MimcClient.initialize first.
     */
    MimcManager() {
        this.channel = PushChannel.getInstance(MimcClient.context);
        preferences = MimcClient.context.getSharedPreferences("mimc", Context.MODE_PRIVATE);
    }

    /**
     * The status is stored on the user before the listener runs, so sendMessage, pull and getToken
     * already see it there; user must be bound or restored first.
     */
    @Override
    public void onStatusChanged(int status, int errType, String errDesc) {
        user.loginStatus = status;
        MimcOnlineStatusListener l = user.getStatusListener();
        if (l != null) {
            l.onStatusChanged(status, errType, errDesc);
        }
    }

    /**
     * Type codes match the ones User and sendAck queue: 1 login, 2 logout, 3 packet, 4 pull; any
     * other type, such as the test barrier's 0, runs the task's own code.
     */
    void dispatchTask(MimcTask task) {
        switch (task.type) {
            case 1://login
                bindUser((User) task.argument);
                break;
            case 2://logout
                clearSession();
                break;
            case 3:
                sendPacket((Packet) task.argument);//sent app action/message
                break;
            case 4:
                sendPing((User) task.argument);//pull
                break;
            default:
                task.run();
                break;
        }
    }

    void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // "9" is the channel id that bindUser opens, so only that session's intents get past here.
        if (!"9".equals(intent.getStringExtra("ext_chid"))) {
            return;//not the MIMC channel, ignore
        }
        // Runs before any action is handled, so after a process restart there is a user for
        // onStatusChanged and handlePacket to use.
        loadSavedState();
        String action = intent.getAction();
        if ("com.xiaomi.push.new_msg".equals(action)) {
            byte[] raw = intent.getByteArrayExtra("ext_raw_packet");
            try {
                Packet packet = Packet.parseFrom(raw);
                Logger.debug("MIMC RCV packet: " + packet.getPacketId());
                handlePacket(packet);
            } catch (PacketParseException ex) {
                Logger.warn("Parse MIMCPacket failure:" + ex.getMessage());
            }

        } else if ("com.xiaomi.push.service_started".equals(action)) {//nothing to do

        } else if ("com.xiaomi.push.channel_opened".equals(action)) {
            if (intent.getBooleanExtra("ext_succeeded", false)) {//login success
                onStatusChanged(MimcConstant.STATUS_LOGIN_SUCCESS, 0, null);
            } else {
                String errReason = intent.getStringExtra("ext_reason_msg");
                onStatusChanged(MimcConstant.STATUS_LOGIN_FAIL, intent.getIntExtra("ext_reason", 0), errReason);
            }
        } else if ("com.xiaomi.push.channel_closed".equals(action)) {
            // A missing reason reads as 0 and is passed on as the error type.
            int errType = intent.getIntExtra("ext_reason", 0);
            // Reason 15 also resets the channel before logout is reported.
            if (errType == 15) {
                channel.reset();
            }
            onStatusChanged(MimcConstant.STATUS_LOGOUT, errType, null);
        } else if ("com.xiaomi.push.kicked".equals(action)) {
            String kind = intent.getStringExtra("ext_kick_type");
            String reason = intent.getStringExtra("ext_kick_reason");
            // A cancel is reported only for "multi-login" (type 6), and other cancel reasons
            // change nothing. Auth expiry reports type 5 and then tries a relogin. "not-bind" and
            // any "wait" report -1, and "modify" changes nothing.
            if ("cancel".equals(kind)) {
                if ("multi-login".equals(reason)) {//kicked
                    onStatusChanged(MimcConstant.STATUS_LOGOUT, 6, reason);
                }
            } else if ("auth".equals(kind)) {
                if ("token-expired".equals(reason) || "invalid-token".equals(reason)) {//refresh token and relogin
                    onStatusChanged(MimcConstant.STATUS_LOGOUT, 5, reason);
                    try {
                        // fetchToken runs on the worker thread, so a blocking request delays every
                        // queued task. A restored user has no token fetcher, so nothing is
                        // refreshed and no login follows.
                        if (refreshToken()) {
                            // login throws if a listener, handler or fetcher is missing, and the
                            // catch ends the relogin quietly; on success it queues task 1, which
                            // rebinds through bindUser.
                            user.login();//resume client
                        }
                    } catch (MimcException me) {
                    }
                } else if ("not-bind".equals(reason)) {
                    onStatusChanged(MimcConstant.STATUS_LOGOUT, -1, reason);
                }
            } else if ("modify".equals(kind)) {
                if ("invalid-pid".equals(reason)) {
                }
            } else if ("wait".equals(kind)) {
                onStatusChanged(MimcConstant.STATUS_LOGOUT, -1, reason);
            }
        }
    }

    /**
     * Outer types 1 and 2 are ignored here, 4 is a server ack, and every other type is read as a
     * batch of messages.
     */
    private void handlePacket(Packet pkt) {
        // A user restored from preferences has no handler: its packets are left unacked, for the
        // server to push again.
        if (this.user.messageHandler == null) {
            return;
        }
        try {
            switch (pkt.getType()) {
                case 1://ignore
                case 2:
                    break;
                case 4://
                    ServerAckPacket ack = ServerAckPacket.parseFrom(pkt.getPayload().bytes());
                    // The handler gets the packet id of the acked packet, the id that sendMessage
                    // and sendGroupMessage returned.
                    this.user.messageHandler.handleServerAck(ack.getPacketId());
                    break;
                default://message
                    PushBatchPacket batch = PushBatchPacket.parseFrom(pkt.getPayload().bytes());
                    List<Packet> msgPackets = batch.getPackets();

                    ArrayList<MIMCMessage> sigleMsgs = new ArrayList<MIMCMessage>();
                    ArrayList<MIMCGroupMessage> groupMsgs = new ArrayList<MIMCGroupMessage>();
                    // Example: received {5} and a batch with sequences 5, 6, 6. Sequence 5 is
                    // skipped, the first 6 is delivered, the second 6 fails the add and is
                    // skipped, and received becomes {5, 6}.
                    HashSet<Long> batchSequences = new HashSet<Long>();

                    for (Packet msgPacket : msgPackets) {
                        // A sequence already seen, in this session or this batch, is skipped, so a
                        // message is never delivered twice in one session.
                        if (receivedSequences.contains(msgPacket.getSequence())
                                || !batchSequences.add(msgPacket.getSequence())) {
                            continue;
                        }
                        if (msgPacket.getType() == 1) {
                            sigleMsgs.add(PacketUtils.toMimcMessage(msgPacket));
                        } else if (msgPacket.getType() == 2) {
                            groupMsgs.add(PacketUtils.toMimcGroupMessage(msgPacket));
                        } else {
                            // Its sequence has already gone into batchSequences, so it is recorded
                            // as received though nothing was delivered.
                            Logger.warn("Bad type :" + msgPacket.getType());
                        }
                    }
                    // Recorded only once every entry has parsed, so a batch that fails is taken
                    // whole when it comes again.
                    receivedSequences.addAll(batchSequences);

                    if (sigleMsgs.size() > 0) {
                        this.user.messageHandler.handleMessage(sigleMsgs);
                    }
                    if (groupMsgs.size() > 0) {
                        this.user.messageHandler.handleGroupMessage(groupMsgs);
                    }
                    // The ack carries the outer batch packet's sequence, not those of the messages
                    // inside. It is sent only after both handlers have returned.
                    sendAck(pkt.getSequence());
                    break;
            }
        } catch (PacketParseException ex) {
            Logger.warn("Faile to parse packet id = " + pkt.getPacketId());
        }
    }

    /**
     * The ack goes through the task queue as type 3, so it reaches sendPacket in order after the
     * tasks already queued.
     */
    private void sendAck(long sequence) {
        AckBuilder ack = new AckBuilder();
        ack.setUuid(user.getProfile().getUuid());
        ack.setResource(user.getProfile().getResource());
        ack.setSequence(sequence);

        Packet dataPacket = new Packet();
        dataPacket.setPacketId(PacketUtils.nextPacketId());
        dataPacket.setPayload(Payload.wrap(ack.toByteArray()));
        dataPacket.setType(3);
        MimcTask task = new MimcTask(3, dataPacket);
        Logger.warn("ack sequence:" + sequence);
        task.enqueue();
    }

    /**
     * Expects JSON such as {"token":"t","miUserSecurityKey":"k","miUserId":"42"}. No fetcher, an
     * empty response, an empty field, a uuid of 0, or a missing or non-numeric miUserId returns
     * false and leaves the stored values unchanged.
     */
    private boolean refreshToken() {
        // A user restored from preferences has no token fetcher.
        String resp = user.tokenFetcher == null ? null : user.tokenFetcher.fetchToken();
        // A null or empty response ends the refresh with false and nothing stored.
        if (TextUtils.isEmpty(resp)) {
            return false;
        }
        JSONObject o = null;
        try {
            o = new JSONObject(resp);
            String token = o.optString("token");
            String security = o.optString("miUserSecurityKey");
            // optString defaults to "", so a missing miUserId makes Long.valueOf throw
            // NumberFormatException, which is caught below; "42" gives 42.
            long uuid = Long.valueOf(o.optString("miUserId", ""));
            if (TextUtils.isEmpty(token) || TextUtils.isEmpty(security) || uuid == 0) {
                return false;
            }
            this.token = token;
            this.securityKey = security;
            this.user.getProfile().setUuid(uuid);
            // Saved under the keys that bindUser and loadSavedState read back; "res" is not
            // touched here.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("appid", this.user.getProfile().getAppId());
            editor.putString("appaccount", this.user.getProfile().getAccount());
            editor.putLong("uuid", uuid);
            editor.putString("token", this.token);
            editor.putString("security", this.securityKey);
            editor.apply();
            return true;
        } catch (JSONException e) {
            Logger.warn("fetch token failured");
        } catch (NumberFormatException e) {
            Logger.warn("fetch token failured");
        }
        return false;
    }

    /**
     * restore the user, token and security key saved in preferences when no user is bound
     */
    private void loadSavedState() {
        // A bound user is never replaced. With nothing saved, the restored user has appid 0, uuid
        // 0 and empty strings, and it has no listener, handler or fetcher.
        if (this.user != null) {
            return;
        }
        long appid = preferences.getLong("appid", 0L);
        String appAccount = preferences.getString("appaccount", "");
        long savedUuid = preferences.getLong("uuid", 0L);
        String resource = preferences.getString("res", "");
        String savedToken = preferences.getString("token", "");
        String savedSecurity = preferences.getString("security", "");
        this.user = new User(appid, appAccount);
        user.getProfile().setUuid(savedUuid);
        user.getProfile().setResource(resource);
        this.token = savedToken;
        this.securityKey = savedSecurity;
    }


    String getTokenFor(User user) {
        // The comparison uses User.equals, that is appId, uuid and resource, and it also requires
        // a successful login.
        if (this.user != null && this.user.equals(user) && user.loginStatus == MimcConstant.STATUS_LOGIN_SUCCESS) {
            return token;
        }
        return null;
    }

    void bindUser(User user) {
        boolean checkToken = false;
        // Switching to a different user closes the old session and drops its credentials, so a
        // refresh is forced below.
        if (this.user != null && !this.user.equals(user)) {//check bind
            clearSession();
            this.token = null;
            this.securityKey = null;
            checkToken = true;
        }
        this.user = user;

        long appid = preferences.getLong("appid", 0L);
        String appAccount = preferences.getString("appaccount", "");
        long savedUuid = preferences.getLong("uuid", 0L);
        String savedResouce = preferences.getString("res", "");
        String savedToken = preferences.getString("token", "");
        String savedSecurity = preferences.getString("security", "");

        // The saved token, key and uuid are reused only when appid and account match and a token
        // was saved; otherwise the fetcher is asked.
        if (appid != this.user.getProfile().getAppId()
                || !appAccount.equals(this.user.getProfile().getAccount())
                || TextUtils.isEmpty(savedToken)) {
            checkToken = true;
        } else {
            this.token = savedToken;
            this.securityKey = savedSecurity;
            this.user.getProfile().setUuid(savedUuid);
        }

        if (checkToken || TextUtils.isEmpty(this.token)) {
            refreshToken();
        }

        // The resource is made once (6 random characters), stored under "res" and reused, so the
        // same device keeps the same address across binds.
        if (TextUtils.isEmpty(savedResouce)) {
            savedResouce = PacketUtils.randomString(6);
            preferences.edit().putString("res", savedResouce).apply();
        }
        this.user.getProfile().setResource(savedResouce);

        // The address is the uuid, a fixed domain and the resource, so a uuid still 0 after a
        // failed refresh yields an address starting with "0@".
        String jid = Long.toString(this.user.getProfile().getUuid()) + "@xiaomi.com/" + savedResouce;

        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("v", "1"));

        ArrayList<BasicNameValuePair> extra = new ArrayList<BasicNameValuePair>();
        extra.add(new BasicNameValuePair("cap", ""));//capbility
        extra.add(new BasicNameValuePair("v", Integer.toString(MimcConstant.VERSION_CODE)));

        // Opened with whatever token and key are held at this point, whether or not refreshToken
        // succeeded.
        PushChannel.getInstance(MimcClient.context).openChannel(jid,
                "9",
                token,
                "XIAOMI-PASS",
                securityKey,
                false, extra, params);
    }

    void clearSession() {
        // Needs a bound or restored user. Clearing the sequences lets the next session receive the
        // same sequence numbers again.
        channel.closeChannel(user.getProfile());
        receivedSequences.clear();
    }

    void sendPing(User user) {
        long now = SystemClock.elapsedRealtime();
        // Pings at most once per 30 s: after one at 100000 ms, a pull at 120000 is dropped and one
        // at 130000 is sent.
        if (now - lastPingTime < 30000l) {
            return;
        }
        lastPingTime = now;
        PingBuilder ping = new PingBuilder();
        // The ping is built from the bound user, not the argument, and is sent on the channel
        // directly rather than queued.
        ping.setUuid(this.user.getProfile().getUuid());
        ping.setResource(this.user.getProfile().getResource());

        Packet dataPacket = new Packet();
        dataPacket.setPayload(Payload.wrap(ping.toByteArray()));
        dataPacket.setPacketId(PacketUtils.nextPacketId());
        dataPacket.setType(5);
        channel.sendPacket(this.user.getProfile(), dataPacket);
    }

    void sendPacket(Packet packet) {
        // Sent under the bound user's profile; queued sends from User reach here through task type
        // 3.
        channel.sendPacket(this.user.getProfile(), packet);
    }

}
