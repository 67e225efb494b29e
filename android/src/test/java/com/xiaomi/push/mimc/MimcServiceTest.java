/*
 * Drives MimcService with the intents the push channel would deliver, under Robolectric, and
 * checks what the logged-in user hears and what it sends back. It borrows a UserTest instance for
 * setup, the recorder and the online helper. It builds chat, group and batch packets with the
 * protocol classes, and uses AndroidSystem.next to take the one service each step starts, or null
 * when none was started. The tests cover batch delivery with repeat dropping and acking, channel
 * closes and kicks, and restoring a saved user when an intent arrives before any login.
 */
package com.xiaomi.push.mimc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.content.SharedPreferences;

import com.xiaomi.mimc.ChatPacket;
import com.xiaomi.mimc.GroupInfo;
import com.xiaomi.mimc.GroupPacket;
import com.xiaomi.mimc.Packet;
import com.xiaomi.mimc.Payload;
import com.xiaomi.mimc.PushBatchPacket;
import com.xiaomi.mimc.ServerAckPacket;
import com.xiaomi.mimc.UserInfo;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MimcServiceTest {
    final UserTest test = new UserTest();

    @Before
    public void setUp() {
        test.setUp();
    }

    static Intent pushed(String action) {
        // Every pushed intent names channel 9 through ext_chid; the second test overrides it to
        // show that an intent for another channel is dropped.
        return new Intent(RuntimeEnvironment.getApplication(), MimcService.class).setAction(action).putExtra("ext_chid", "9");
    }

    static Packet chat(long sequence, String text) {
        // A type 1 packet wrapping a ChatPacket from zoe to me, with id "m" plus the sequence; the
        // recorder logs it as "message zoe:<text>:<sequence>".
        ChatPacket chat = new ChatPacket().setPayload(Payload.wrap(text.getBytes())).setFrom(zoe())
                .setTo(new UserInfo().setAccount("me"));
        return new Packet().setPacketId("m" + sequence).setType(1).setPayload(Payload.wrap(chat.toByteArray()))
                .setSequence(sequence);
    }

    static UserInfo zoe() {
        // Sender of every pushed entry, with app id 1 as in the User that UserTest.user builds.
        return new UserInfo().setAppId(1L).setAccount("zoe").setUuid(7L).setResource("r");
    }

    /** The outer packet's bytes, carrying a batch of these entries. */
    static byte[] batch(Packet outer, Packet... entries) {
        PushBatchPacket batch = new PushBatchPacket();
        for (Packet entry : entries) {
            batch.addPacket(entry);
        }
        // The entries are serialized into a PushBatchPacket that becomes the outer packet's
        // payload, and the outer packet's bytes are what ext_raw_packet carries.
        return outer.setPayload(Payload.wrap(batch.toByteArray())).toByteArray();
    }

    @Test
    public void pushedBatchIsDeliveredWithoutRepeatsAndAcked() throws Exception {
        // online already removed the login status, so heard starts empty.
        test.online("me");
        GroupPacket group = new GroupPacket().setPayload(Payload.wrap("g".getBytes())).setFrom(zoe())
                .setGroup(new GroupInfo().setAppId(1L).setId(55L));
        Packet groupEntry = new Packet().setPacketId("g4").setType(2).setPayload(Payload.wrap(group.toByteArray()))
                .setSequence(4);
        // Type 6 outer packet for the batch, reused for all four pushes below.
        Packet packet = new Packet().setPacketId("b").setType(6).setSequence(4);
        AndroidSystem.run(pushed("com.xiaomi.push.new_msg")
                .putExtra("ext_raw_packet", batch(packet, chat(3, "one"), groupEntry, chat(3, "again"))));
        // the ack goes out as a type 3 packet
        assertEquals(3, UserTest.sent(AndroidSystem.next()).getType());
        // The second chat at sequence 3 is dropped as a repeat of the first, while the group entry
        // at sequence 4 arrives through handleGroupMessage.
        assertEquals(List.of("message zoe:one:3", "group 55:zoe:g:4"), test.recorder.heard);

        // a repeat of a delivered message is dropped, and the batch is still acked
        AndroidSystem.run(pushed("com.xiaomi.push.new_msg")
                .putExtra("ext_raw_packet", batch(packet, chat(3, "again"))));
        assertEquals(3, UserTest.sent(AndroidSystem.next()).getType());
        // heard keeps only the two lines from the first batch.
        assertEquals(2, test.recorder.heard.size());

        // a batch whose later entry doesn't parse is neither delivered nor acked, and is taken
        // whole when it comes again
        Packet broken = new Packet().setPacketId("m6").setType(1).setPayload(Payload.wrap(new byte[] {1})).setSequence(6);
        AndroidSystem.run(pushed("com.xiaomi.push.new_msg")
                .putExtra("ext_raw_packet", batch(packet, chat(5, "five"), broken)));
        // null here means the service started nothing, so no ack went out.
        assertNull(AndroidSystem.next());
        AndroidSystem.run(pushed("com.xiaomi.push.new_msg")
                .putExtra("ext_raw_packet", batch(packet, chat(5, "five"))));
        assertEquals(3, UserTest.sent(AndroidSystem.next()).getType());
        // Index 2 follows the first batch's two lines: the broken batch left sequence 5 unseen, so
        // the retry delivers it.
        assertEquals("message zoe:five:5", test.recorder.heard.get(2));
    }

    @Test
    public void closedAndKickedIntentsGoOfflineAndExpiredTokenLogsInAgain() throws Exception {
        test.online("me");
        // The close with reason 15 makes the service start a reset of the channel.
        AndroidSystem.run(pushed("com.xiaomi.push.channel_closed").putExtra("ext_reason", 15));
        assertEquals(PushChannel.ACTION_RESET, AndroidSystem.next().getAction());
        AndroidSystem.run(pushed("com.xiaomi.push.kicked").putExtra("ext_kick_type", "cancel")
                .putExtra("ext_kick_reason", "multi-login"));
        // an intent of another channel is ignored
        AndroidSystem.run(pushed("com.xiaomi.push.channel_closed").putExtra("ext_chid", "5"));
        AndroidSystem.settle();
        // The close reports its ext_reason 15 as the error type and the cancel kick reports error
        // type 6, while the close on channel 5 adds nothing.
        assertEquals(List.of("status 3:15", "status 3:6"), test.recorder.heard);

        // An auth kick for an expired token reports error type 5, then a second token fetch and a
        // new login end in status 1.
        AndroidSystem.run(pushed("com.xiaomi.push.kicked").putExtra("ext_kick_type", "auth")
                .putExtra("ext_kick_reason", "token-expired"));
        AndroidSystem.settle();
        assertEquals(List.of("status 3:15", "status 3:6", "status 3:5", "status 1:0"), test.recorder.heard);
        // One fetch came from online and one from the login again after the expired token.
        assertEquals(2, test.fetches.get());
    }

    @Test
    public void pushedIntentBeforeLoginRestoresTheSavedUser() throws Exception {
        // Writes the saved state in the preferences file the client uses: app id, account, uuid,
        // resource, token and security key.
        SharedPreferences.Editor saved = test.preferences.edit();
        saved.putLong("appid", 1L).putString("appaccount", "me").putLong("uuid", 42L).putString("res", "abc123");
        saved.putString("token", "tok").putString("security", "key").commit();
        // A channel-open intent arrives while no User was built in this process, and the service
        // rebuilds one from the saved values.
        AndroidSystem.run(pushed("com.xiaomi.push.channel_opened").putExtra("ext_succeeded", true));
        AndroidSystem.settle();

        Field field = MimcManager.class.getDeclaredField("user");
        field.setAccessible(true);
        // MimcManager keeps the user in a private field, so reflection reads it.
        User restored = (User) field.get(MimcManager.getInstance());
        assertEquals(42L, restored.getProfile().getUuid());
        assertEquals("abc123", restored.getProfile().getResource());
        assertEquals("me", restored.getProfile().getAccount());
        // The successful channel open sets the restored user's status to login success.
        assertEquals(MimcConstant.STATUS_LOGIN_SUCCESS, restored.loginStatus);

        // it has no handler or token fetcher: a pushed ack, a batch and an expired token are
        // dropped without killing the worker, and the batch is not acked
        Thread worker = AndroidSystem.worker;
        AndroidSystem.run(pushed("com.xiaomi.push.new_msg")
                .putExtra("ext_raw_packet", new Packet().setPacketId("s").setType(4)
                        .setPayload(Payload.wrap(new ServerAckPacket().setPacketId("p").toByteArray())).toByteArray()));
        AndroidSystem.run(pushed("com.xiaomi.push.new_msg").putExtra("ext_raw_packet",
                batch(new Packet().setPacketId("b").setType(6).setSequence(3), chat(3, "one"))));
        AndroidSystem.run(pushed("com.xiaomi.push.kicked").putExtra("ext_kick_type", "auth")
                .putExtra("ext_kick_reason", "token-expired"));
        // None of the three intents started a service, so nothing was acked or sent.
        assertNull(AndroidSystem.next());
        assertSame(worker, AndroidSystem.worker);
        // The expired-token kick still logs the restored user out, and with no fetcher no new
        // login follows.
        assertEquals(MimcConstant.STATUS_LOGOUT, restored.loginStatus);
    }
}
