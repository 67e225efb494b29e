/*
 * Each call is turned into an intent that starts MimcCoreService. intent sets the action and the
 * channel ID "9", user adds the sender address, and start hands the intent to the service. No
 * state is kept besides the application context.
 */
package com.xiaomi.push.mimc;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.mimc.Packet;
import com.xiaomi.mimc.UserInfo;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * The push channel that carries this client's packets: each call starts MimcCoreService with an
 * intent naming the call, its values as extras. Answers come back as intents to MimcService.
 */
public final class PushChannel {
    public static final String ACTION_OPEN = "com.xiaomi.push.OPEN_CHANNEL";
    public static final String ACTION_CLOSE = "com.xiaomi.push.CLOSE_CHANNEL";
    public static final String ACTION_SEND = "com.xiaomi.push.SEND_MESSAGE";
    public static final String ACTION_RESET = "com.xiaomi.push.RESET";

    private final Context context;

    private PushChannel(Context context) {
        this.context = context;
    }

    /**
     * A channel over the application context of the one given.
     */
    public static PushChannel getInstance(Context context) {
        // A new object is built on each call and nothing is cached. Using the application context
        // means the instance does not hold on to the caller's context.
        return new PushChannel(context.getApplicationContext());
    }

    public void openChannel(String userId, String chid, String token, String authMethod, String security,
                            boolean kick, List<BasicNameValuePair> extra, List<BasicNameValuePair> params) {
        // The two lists go as their String.valueOf text, not as structured extras, so a null list
        // arrives as "null".
        start(intent(ACTION_OPEN)
                .putExtra("ext_user_id", userId)
                .putExtra("ext_chid", chid)
                .putExtra("ext_token", token)
                .putExtra("ext_auth_method", authMethod)
                .putExtra("ext_security", security)
                .putExtra("ext_kick", kick)
                .putExtra("ext_extra", String.valueOf(extra))
                .putExtra("ext_params", String.valueOf(params)));
    }

    public void closeChannel(UserInfo user) {
        start(user(intent(ACTION_CLOSE), user));
    }

    public void sendPacket(UserInfo user, Packet packet) {
        start(user(intent(ACTION_SEND), user).putExtra("ext_raw_packet", packet.toByteArray()));
    }

    public void reset() {
        start(intent(ACTION_RESET));
    }

    private Intent intent(String action) {
        // Each intent carries ext_chid "9", the same ID that MimcManager.handleIntent checks.
        return new Intent(context, MimcCoreService.class).setAction(action).putExtra("ext_chid", "9");
    }

    private static Intent user(Intent intent, UserInfo user) {
        return intent.putExtra("ext_user_id", user.getUuid() + "@xiaomi.com/" + user.getResource());
    }

    private void start(Intent intent) {
        context.startService(intent);
    }
}
