package com.xiaomi.push.mimc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.content.SharedPreferences;

import com.xiaomi.mimc.a;
import com.xiaomi.mimc.dh;
import com.xiaomi.mimc.di;
import com.xiaomi.mimc.dj;
import com.xiaomi.mimc.dk;
import com.xiaomi.mimc.dl;
import com.xiaomi.mimc.dm;
import com.xiaomi.mimc.dp;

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
        return new Intent(RuntimeEnvironment.getApplication(), MimcService.class).setAction(action).putExtra("ext_chid", "9");
    }

    static dk chat(long sequence, String text) {
        di chat = new di().a(a.a(text.getBytes())).a(new dp().a(1L).a("zoe").b(7L).b("r")).b(new dp().a("me"));
        return new dk().a("m" + sequence).a(1).a(a.a(chat.c())).b(sequence);
    }

    @Test
    public void pushedBatchIsDeliveredWithoutRepeatsAndAcked() throws Exception {
        test.online("me");
        dj group = new dj().a(a.a("g".getBytes())).a(new dp().a(1L).a("zoe").b(7L).b("r")).a(new dh().a(1L).b(55L));
        dm batch = new dm().a(chat(3, "one")).a(new dk().a("g4").a(2).a(a.a(group.c())).b(4)).a(chat(3, "again"));
        dk packet = new dk().a("b").a(6).a(a.a(batch.c())).b(4);
        AndroidSystem.run(pushed("com.xiaomi.push.new_msg").putExtra("ext_raw_packet", packet.c()));
        // the ack goes out as a type 3 packet
        assertEquals(3, UserTest.sent(AndroidSystem.next()).k());
        assertEquals(List.of("message zoe:one:3", "group 55:zoe:g:4"), test.recorder.heard);

        // a repeat of a delivered message is dropped, and the batch is still acked
        AndroidSystem.run(pushed("com.xiaomi.push.new_msg")
                .putExtra("ext_raw_packet", packet.a(a.a(new dm().a(chat(3, "again")).c())).c()));
        assertEquals(3, UserTest.sent(AndroidSystem.next()).k());
        assertEquals(2, test.recorder.heard.size());

        // a batch whose later entry doesn't parse is neither delivered nor acked, and is taken
        // whole when it comes again
        dk broken = new dk().a("m6").a(1).a(a.a(new byte[] {1})).b(6);
        AndroidSystem.run(pushed("com.xiaomi.push.new_msg")
                .putExtra("ext_raw_packet", packet.a(a.a(new dm().a(chat(5, "five")).a(broken).c())).c()));
        assertNull(AndroidSystem.next());
        AndroidSystem.run(pushed("com.xiaomi.push.new_msg")
                .putExtra("ext_raw_packet", packet.a(a.a(new dm().a(chat(5, "five")).c())).c()));
        assertEquals(3, UserTest.sent(AndroidSystem.next()).k());
        assertEquals("message zoe:five:5", test.recorder.heard.get(2));
    }

    @Test
    public void closedAndKickedIntentsGoOfflineAndExpiredTokenLogsInAgain() throws Exception {
        test.online("me");
        AndroidSystem.run(pushed("com.xiaomi.push.channel_closed").putExtra("ext_reason", 15));
        assertEquals(PushChannel.ACTION_RESET, AndroidSystem.next().getAction());
        AndroidSystem.run(pushed("com.xiaomi.push.kicked").putExtra("ext_kick_type", "cancel")
                .putExtra("ext_kick_reason", "multi-login"));
        // an intent of another channel is ignored
        AndroidSystem.run(pushed("com.xiaomi.push.channel_closed").putExtra("ext_chid", "5"));
        AndroidSystem.settle();
        assertEquals(List.of("status 3:15", "status 3:6"), test.recorder.heard);

        AndroidSystem.run(pushed("com.xiaomi.push.kicked").putExtra("ext_kick_type", "auth")
                .putExtra("ext_kick_reason", "token-expired"));
        AndroidSystem.settle();
        assertEquals(List.of("status 3:15", "status 3:6", "status 3:5", "status 1:0"), test.recorder.heard);
        assertEquals(2, test.fetches.get());
    }

    @Test
    public void pushedIntentBeforeLoginRestoresTheSavedUser() throws Exception {
        SharedPreferences.Editor saved = test.preferences.edit();
        saved.putLong("appid", 1L).putString("appaccount", "me").putLong("uuid", 42L).putString("res", "abc123");
        saved.putString("token", "tok").putString("security", "key").commit();
        AndroidSystem.run(pushed("com.xiaomi.push.channel_opened").putExtra("ext_succeeded", true));
        AndroidSystem.settle();

        Field field = MimcManager.class.getDeclaredField("user");
        field.setAccessible(true);
        User restored = (User) field.get(MimcManager.getInstance());
        assertEquals(42L, restored.getProfile().h());
        assertEquals("abc123", restored.getProfile().j());
        assertEquals("me", restored.getProfile().f());
        assertEquals(MimcConstant.STATUS_LOGIN_SUCCESS, restored.loginStatus);

        // it has no handler or token fetcher: a pushed ack, a batch and an expired token are
        // dropped without killing the worker, and the batch is not acked
        Thread worker = AndroidSystem.worker;
        AndroidSystem.run(pushed("com.xiaomi.push.new_msg")
                .putExtra("ext_raw_packet", new dk().a("s").a(4).a(a.a(new dl().a("p").c())).c()));
        AndroidSystem.run(pushed("com.xiaomi.push.new_msg").putExtra("ext_raw_packet",
                new dk().a("b").a(6).a(a.a(new dm().a(chat(3, "one")).c())).b(3).c()));
        AndroidSystem.run(pushed("com.xiaomi.push.kicked").putExtra("ext_kick_type", "auth")
                .putExtra("ext_kick_reason", "token-expired"));
        assertNull(AndroidSystem.next());
        assertSame(worker, AndroidSystem.worker);
        assertEquals(MimcConstant.STATUS_LOGOUT, restored.loginStatus);
    }
}
