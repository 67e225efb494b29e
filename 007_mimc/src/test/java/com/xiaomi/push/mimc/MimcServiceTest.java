package com.xiaomi.push.mimc;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.SharedPreferences;

import com.xiaomi.mimc.a;
import com.xiaomi.mimc.dh;
import com.xiaomi.mimc.di;
import com.xiaomi.mimc.dj;
import com.xiaomi.mimc.dk;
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
    }
}
