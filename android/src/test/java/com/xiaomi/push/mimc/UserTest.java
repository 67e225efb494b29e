/*
 * Tests User's login, logout, send and pull paths under Robolectric, with a Recorder acting as
 * both the status listener and the message handler. After each step that starts services, the test
 * either settles with AndroidSystem.settle or takes the services one at a time with next, and sent
 * parses the outgoing packet from a send intent. The token fetcher counts its calls, so a test can
 * tell a fresh fetch from a reused token, and preferences shows what login saved. MimcServiceTest
 * reuses an instance of this class for the same helpers.
 */
package com.xiaomi.push.mimc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.content.SharedPreferences;

import com.xiaomi.mimc.ChatPacket;
import com.xiaomi.mimc.Packet;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class UserTest {
    /**
     * The fetcher returns this JSON; the first test finds token "tok" and uuid 42 from it in the
     * saved preferences.
     */
    static final String TOKEN = "{\"token\":\"tok\",\"miUserSecurityKey\":\"key\",\"miUserId\":\"42\"}";

    /** Records what a user's listener and handler hear. */
    static class Recorder implements MimcOnlineStatusListener, MimcMessageHandler {
        /**
         * Each callback appends one line, so tests compare whole lists: "status
         * <status>:<errType>", "message <from>:<payload>:<sequence>", group lines with the group
         * id first, and "ack <packetId>".
         */
        final List<String> heard = new ArrayList<>();

        public void onStatusChanged(int status, int errType, String errReason) {
            heard.add("status " + status + ":" + errType);
        }

        public void handleMessage(List<MIMCMessage> packets) {
            for (MIMCMessage m : packets) {
                heard.add("message " + m.getFromAccount() + ":" + new String(m.getPayload()) + ":" + m.getSequence());
            }
        }

        public void handleGroupMessage(List<MIMCGroupMessage> packets) {
            for (MIMCGroupMessage m : packets) {
                heard.add("group " + m.getGroupId() + ":" + m.getFromAccount() + ":" + new String(m.getPayload())
                        + ":" + m.getSequence());
            }
        }

        public void handleServerAck(String packetId) {
            heard.add("ack " + packetId);
        }
    }

    final Recorder recorder = new Recorder();
    /**
     * Counts fetcher calls across every User this instance builds.
     */
    final AtomicInteger fetches = new AtomicInteger();
    SharedPreferences preferences;

    @Before
    public void setUp() {
        // AndroidSystem.start gives each test a fresh manager; the "mimc" preferences are the ones
        // the client saves its state in.
        preferences = AndroidSystem.start().getSharedPreferences("mimc", 0);
    }

    User user(String account, String token) {
        User user = new User(1L, account);
        user.registerOnlineStatusListener(recorder);
        user.registerMessageHandler(recorder);
        // Every User built here shares the recorder and gets a fetcher that returns the given
        // token; an empty token makes login fail, as the second test shows.
        user.registerTokenFetcher(() -> {
            fetches.incrementAndGet();
            return token;
        });
        return user;
    }

    User online(String account) throws Exception {
        User user = user(account, TOKEN);
        user.login();
        AndroidSystem.settle();
        // Removes the login status so callers start with an empty list, and fails if anything else
        // was heard first.
        assertEquals("status 1:0", recorder.heard.remove(0));
        return user;
    }

    static Packet sent(Intent intent) throws Exception {
        // Fails unless the intent is a send; the packet bytes travel in ext_raw_packet, as the
        // pushed ones do.
        assertEquals(PushChannel.ACTION_SEND, intent.getAction());
        return Packet.parseFrom(intent.getByteArrayExtra("ext_raw_packet"));
    }

    @Test
    public void loginRefreshesAndSavesTokenKeepsResourceAndOpensChannel() throws Exception {
        User user = online("alice");
        assertEquals("tok", user.getToken());
        assertEquals("tok", preferences.getString("token", null));
        assertEquals(42L, preferences.getLong("uuid", 0));
        String resource = preferences.getString("res", "");
        // Only the length of the saved resource is checked, and the second login must keep the
        // same value.
        assertEquals(6, resource.length());

        user.logout();
        AndroidSystem.settle();
        assertEquals(List.of("status 3:0"), recorder.heard);
        // logout clears the token held by the User.
        assertNull(user.getToken());
        user.login();
        AndroidSystem.settle();
        assertEquals("status 1:0", recorder.heard.get(1));
        // Still one fetch, so the second login did not call the fetcher.
        assertEquals(1, fetches.get());
        assertEquals(resource, preferences.getString("res", ""));
    }

    @Test
    public void loginFailsWithoutTokenAndThrowsWithoutCallbacks() throws Exception {
        user("bob", "").login();
        AndroidSystem.settle();
        // An empty token gives a failed login, reported as status 2 with error type 7 rather than
        // thrown.
        assertEquals(List.of("status 2:7"), recorder.heard);

        User user = new User(1L, "bob");
        // Three attempts: with nothing registered, with only the listener, and with listener and
        // handler but no fetcher; each throws ERR_NOT_INITIALIZED.
        for (int i = 0; i < 3; i++) {
            try {
                user.login();
                fail();
            } catch (MimcException e) {
                assertEquals(MimcException.ERR_NOT_INITIALIZED, e.getErrorCode());
            }
            if (i == 0) {
                user.registerOnlineStatusListener(recorder);
            } else {
                user.registerMessageHandler(recorder);
            }
        }
    }

    @Test
    public void sendMessageIsAckedAndCarriesTheCachedPeerUuid() throws Exception {
        User user = user("carol", TOKEN);
        try {
            // Sending before login throws ERR_USER_NOT_LOGIN.
            user.sendMessage("dan", new byte[1]);
            fail();
        } catch (MimcException e) {
            assertEquals(MimcException.ERR_USER_NOT_LOGIN, e.getErrorCode());
        }
        user.login();
        AndroidSystem.settle();
        try {
            // One byte past MAX_PACKET_SIZE is refused with ERR_SIZE_EXCEED_LIMIT.
            user.sendMessage("dan", new byte[MimcConstant.MAX_PACKET_SIZE + 1]);
            fail();
        } catch (MimcException e) {
            assertEquals(MimcException.ERR_SIZE_EXCEED_LIMIT, e.getErrorCode());
        }
        // The 77 stored under "dan@1" comes back as the recipient's uuid in the sent ChatPacket.
        MessageCache.putSequence("dan@1", 77L);
        String id = user.sendMessage("dan", "hi".getBytes());
        // next returns the send intent without running it, so the packet can be checked first.
        Intent intent = AndroidSystem.next();
        Packet packet = sent(intent);
        assertEquals(id, packet.getPacketId());
        assertEquals(1, packet.getType());
        ChatPacket chat = ChatPacket.parseFrom(packet.getPayload().bytes());
        assertEquals("dan", chat.getTo().getAccount());
        assertEquals(77L, chat.getTo().getUuid());
        // The send is run by hand, and settle runs what it starts, which brings the server ack
        // back.
        AndroidSystem.run(intent);
        AndroidSystem.settle();
        // The login status is still first because this test logged in directly rather than through
        // online.
        assertEquals(List.of("status 1:0", "ack " + id), recorder.heard);
    }

    @Test
    public void groupMessageIsAcked() throws Exception {
        User user = online("erin");
        String id = user.sendGroupMessage(5L, "all".getBytes());
        AndroidSystem.settle();
        // Only the ack: the group message is not delivered back to its sender.
        assertEquals(List.of("ack " + id), recorder.heard);
    }

    @Test
    public void messageToOwnAccountComesBackWithSequence() throws Exception {
        User user = online("frank");
        String id = user.sendMessage("frank", "me".getBytes());
        AndroidSystem.settle();
        assertEquals("ack " + id, recorder.heard.get(0));
        // A message to the user's own account is acked first, then comes back with a sequence of 1
        // or more.
        assertTrue(recorder.heard.get(1).matches("message frank:me:[1-9][0-9]*"));
    }

    @Test
    public void pullIsSentAtMostOnceIn30Seconds() throws Exception {
        User user = online("grace");
        // Each pull that is meant to be sent follows a 31 second advance of the shadow clock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        user.pull();
        // A pull goes out as a type 5 packet.
        assertEquals(5, sent(AndroidSystem.next()).getType());
        user.pull();
        // A second pull within the same 30 seconds sends nothing.
        assertNull(AndroidSystem.next());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        user.pull();
        assertEquals(5, sent(AndroidSystem.next()).getType());

        user.logout();
        // logout starts a close, which is taken without being run, yet pull already throws
        // ERR_USER_NOT_LOGIN.
        Intent close = AndroidSystem.next();
        assertEquals(PushChannel.ACTION_CLOSE, close.getAction());
        try {
            user.pull();
            fail();
        } catch (MimcException e) {
            assertEquals(MimcException.ERR_USER_NOT_LOGIN, e.getErrorCode());
        }
    }
}
