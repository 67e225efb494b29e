/*
 * Drives User end to end against a StubServer: token JSON comes over HTTP from the stub,
 * connections go to its frontend port, and a Recorder registered as both handlers collects what
 * User reports. Most tests share one server started once for the class. Tests that stop their
 * server start a private one, so the shared server stays up for the rest. Callbacks arrive on
 * other threads, so assertions poll through await rather than checking at once.
 */
package com.xiaomi.mimc.javasdk.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.xiaomi.UserSession;
import com.xiaomi.message.frontend.Frontend;
import com.xiaomi.mimc.javasdk.data.MIMCGroupMessage;
import com.xiaomi.mimc.javasdk.data.MIMCMessage;
import com.xiaomi.mimc.javasdk.data.MIMCServerAck;
import com.xiaomi.mimc.javasdk.handler.MIMCMessageHandler;
import com.xiaomi.mimc.javasdk.handler.MIMCOnlineStatusHandler;
import com.xiaomi.mimc.proto.MimcProto.P2PMessage;
import com.xiaomi.mimc.proto.MimcProto.Packet;
import com.xiaomi.mimc.proto.MimcProto.PacketList;
import com.xiaomi.mimc.proto.MimcProto.PacketType;
import com.xiaomi.mimc.proto.MimcProto.UserInfo;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.server.StubServer;

public class UserTest {
    private static final long APP_ID = 77;
    private static StubServer server;

    /** Records what a User's handlers hear. */
    static class Recorder implements MIMCMessageHandler, MIMCOnlineStatusHandler {
        /**
         * User's callback threads write these lists while the test thread reads them, so
         * copy-on-write lists give consistent reads without locking.
         */
        final List<String> statuses = new CopyOnWriteArrayList<>();
        final List<String> messages = new CopyOnWriteArrayList<>();
        final List<String> acks = new CopyOnWriteArrayList<>();
        final List<String> timeouts = new CopyOnWriteArrayList<>();

        public void statusChange(boolean online, String type, String reason, String desc) {
            // Entries read like "false:logout": the online flag, a colon, then the reason. The
            // error type and description are not kept.
            statuses.add(online + ":" + reason);
        }

        public void handleMessage(List<MIMCMessage> packets) {
            for (MIMCMessage m : packets) {
                // Direct messages are recorded as sender, colon, payload text, e.g. "frank:hi", in
                // the order of the delivered batch.
                messages.add(m.getFromAccount() + ":" + new String(m.getPayload()));
            }
        }

        public void handleGroupMessage(List<MIMCGroupMessage> packets) {
            for (MIMCGroupMessage m : packets) {
                // Group entries put the topic id and a slash first, e.g. "5/judy:all", so they can
                // be told apart from direct entries.
                messages.add(m.getTopicId() + "/" + m.getFromAccount() + ":" + new String(m.getPayload()));
            }
        }

        public void handleServerAck(MIMCServerAck ack) {
            acks.add(ack.getPacketId());
        }

        public void handleSendMessageTimeout(MIMCMessage message) {
            // Direct and group timeouts share one list keyed by packet id, so a test counts both
            // kinds together.
            timeouts.add(message.getPacketId());
        }

        public void handleSendGroupMessageTimeout(MIMCGroupMessage message) {
            timeouts.add(message.getPacketId());
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer("127.0.0.1", 0, 0);
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    static String token(StubServer server, String account) throws Exception {
        // Asks the token endpoint for this app id and account; the JSON it returns is what User
        // parses into its session.
        URL url = new URL("http://127.0.0.1:" + server.getTokenPort() + "/token?appId=" + APP_ID + "&appAccount=" + account);
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static User user(StubServer server, String account, Recorder recorder, boolean ping) throws Exception {
        // autoLogin is on and only ping varies. The lambda runs once, inside the constructor, so
        // the token is fetched when the User is built.
        User user = new User(APP_ID, account, () -> token(server, account), true, ping);
        // Points connections at the stub's frontend port. Handlers are registered before any
        // login, so the first status change is heard.
        user.registerFrontendPeerFetcher(() -> new Frontend.FrontendPeer("127.0.0.1", server.getFrontendPort()));
        user.registerOnlineStatusHandler(recorder);
        user.registerMessageHandler(recorder);
        return user;
    }

    static User online(String account, Recorder recorder) throws Exception {
        return online(server, account, recorder, false);
    }

    static User online(StubServer server, String account, Recorder recorder, boolean ping) throws Exception {
        User user = user(server, account, recorder, ping);
        // A true result from login() does not by itself mean online (the forged-token test gets
        // true and is refused), so the status is awaited next.
        assertTrue(user.login());
        // the status is set before the handler hears it
        await(() -> user.isOnline() && !recorder.statuses.isEmpty());
        return user;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 400 times with 50 ms sleeps, about 20 seconds, then asserts, so an unmet
        // condition fails the test rather than hanging it.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void createReadsTokenJsonAndRefusesJsonWithoutData() throws Exception {
        User user = user(server, "carol", new Recorder(), false);
        // The uuid and app package come from the stub's token data. The resource falls back to
        // "pc_java" because this constructor chain passes it.
        assertTrue(user.getUuid() > 0);
        assertEquals("app.77", user.appPackage());
        assertEquals("pc_java", user.resource());
        // the timeout scanner does not keep the JVM running
        boolean scanning = false;
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // The scanner is found as any thread running code of a nested class of User, whose
            // class names start with User's name plus "$".
            if (Arrays.stream(thread.getValue())
                    .anyMatch(e -> e.getClassName().startsWith(User.class.getName() + "$"))) {
                scanning = true;
                assertTrue(thread.getKey().isDaemon());
            }
        }
        assertTrue(scanning);
        // The uuid is parsed from the string miUserId field, so the token text must show the same
        // number.
        assertTrue(token(server, "carol").contains("\"miUserId\":\"" + user.getUuid() + "\""));
        try {
            // JSON without "data" makes getJSONObject throw JSONException inside the constructor,
            // before the scanner thread is started.
            new User(APP_ID, "carol", () -> "{\"code\":400}");
            throw new AssertionError("no data accepted");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void loginGoesOnlineAndAWrongTokenIsRefused() throws Exception {
        Recorder recorder = new Recorder();
        online("dave", recorder);
        assertEquals(List.of("true:"), recorder.statuses);

        Recorder refused = new Recorder();
        // Only the token field is replaced and the other session data stays valid, so the refusal
        // can be tied to the token.
        String json = token(server, "erin").replaceAll("\"token\":\"[^\"]*\"", "\"token\":\"forged\"");
        User user = new User(APP_ID, "erin", () -> json, false, false);
        user.registerFrontendPeerFetcher(() -> new Frontend.FrontendPeer("127.0.0.1", server.getFrontendPort()));
        user.registerOnlineStatusHandler(refused);
        // login() still returns true here. The refusal shows up later, as an offline status with
        // reason "invalid-token".
        assertTrue(user.login());
        await(() -> !refused.statuses.isEmpty());
        assertEquals(List.of("false:invalid-token"), refused.statuses);
    }

    @Test
    public void sendMessageIsAckedAndDelivered() throws Exception {
        Recorder fromRecorder = new Recorder();
        Recorder toRecorder = new Recorder();
        User from = online("frank", fromRecorder);
        User to = online("grace", toRecorder);
        // a null handler keeps the one registered before
        to.registerMessageHandler(null);

        String id = from.sendMessage("grace", "hi".getBytes());
        assertNotNull(id);
        // Both sides are awaited: the sender hears the ack for its packet id, and the receiver
        // hears the message through the handler kept despite the null registration.
        await(() -> fromRecorder.acks.contains(id) && toRecorder.messages.contains("frank:hi"));
    }

    @Test
    public void deliveredBatchesAreSortedWithoutRepeatsOrOtherResources() throws Exception {
        Recorder recorder = new Recorder();
        User user = user(server, "heidi", recorder, false);
        // Reflection reaches the private session so that its message handler can be fed packets
        // directly, with no login or network.
        Field field = User.class.getDeclaredField("user");
        field.setAccessible(true);
        UserSession session = (UserSession) field.get(user);
        // Traced: sequence 9 "b" to any resource is kept; 3 "a" to pc_java is kept; the second 3
        // is dropped as a repeat; 5 to "phone" is dropped for its resource. Sorting then gives 3
        // before 9.
        PacketList list = PacketList.newBuilder().setUuid(user.getUuid()).setResource("pc_java").setMaxSequence(9)
                .addPackets(message(9, "b", "")).addPackets(message(3, "a", "pc_java"))
                .addPackets(message(3, "a-again", "")).addPackets(message(5, "other", "phone")).build();
        Packet packet = Packet.newBuilder().setPacketId("p").setType(PacketType.COMPOUND).setPayload(list.toByteString()).build();
        // chid 9 and the user's own uuid match what the handler expects, so no mismatch warning is
        // logged.
        session.getMessageHandler().onMessage(9, user.getUuid(), "p", packet.toByteArray());
        assertEquals(List.of("ivan:a", "ivan:b"), recorder.messages);

        // a list for another resource is dropped whole
        PacketList other = list.toBuilder().setResource("phone").clearPackets().addPackets(message(11, "c", "")).build();
        // Sequence 11 is new, yet nothing is added, because the whole list names another resource.
        session.getMessageHandler().onMessage(9, user.getUuid(), "q",
                packet.toBuilder().setPayload(other.toByteString()).build().toByteArray());
        assertEquals(2, recorder.messages.size());
    }

    private static Packet message(long sequence, String text, String toResource) {
        // Builds a P2P packet from ivan to heidi. An empty toResource addresses any resource,
        // while a named one must equal the receiver's.
        P2PMessage chat = P2PMessage.newBuilder().setFrom(UserInfo.newBuilder().setAppAccount("ivan"))
                .setTo(UserInfo.newBuilder().setAppAccount("heidi").setResource(toResource))
                .setPayload(com.google.protobuf.ByteString.copyFromUtf8(text)).build();
        // The packet id repeats the sequence, e.g. "m9". The sequence drives both the repeat check
        // and the sorting.
        return Packet.newBuilder().setPacketId("m" + sequence).setSequence(sequence).setType(PacketType.P2P_MESSAGE)
                .setPayload(chat.toByteString()).build();
    }

    @Test
    public void groupMessageIsAckedAndReachesOtherUsers() throws Exception {
        Recorder fromRecorder = new Recorder();
        Recorder toRecorder = new Recorder();
        User from = online("judy", fromRecorder);
        online("mallory", toRecorder);
        String id = from.sendGroupMessage(5L, "all".getBytes());
        await(() -> fromRecorder.acks.contains(id) && toRecorder.messages.contains("5/judy:all"));
        // The sender gets no copy of its own group message.
        assertTrue(fromRecorder.messages.isEmpty());
    }

    @Test
    public void pullDeliversWhatWasKeptWhileOffline() throws Exception {
        Recorder recorder = new Recorder();
        User from = online("niaj", new Recorder());
        // olivia is built but not logged in when niaj sends, so the stub can only keep the
        // message.
        User to = user(server, "olivia", recorder, false);
        String id = from.sendMessage("olivia", "later".getBytes());
        assertNotNull(id);
        Thread.sleep(300);
        assertTrue(to.login());
        await(to::isOnline);
        // Going online alone delivers nothing; the kept message arrives only after pull asks for
        // it.
        assertTrue(recorder.messages.isEmpty());
        assertNotNull(to.pull());
        await(() -> recorder.messages.contains("niaj:later"));
    }

    @Test
    public void logoutIsAnsweredWithKickAndGoesOffline() throws Exception {
        Recorder recorder = new Recorder();
        User user = online("peggy", recorder);
        assertTrue(user.logout());
        // The offline status arrives asynchronously after logout returns, so the count is awaited
        // before the order is checked.
        await(() -> recorder.statuses.size() == 2);
        assertEquals(List.of("true:", "false:logout"), recorder.statuses);
    }

    @Test
    public void sendingWhileOfflineIsRefused() throws Exception {
        // Never logged in: every send and the pull return null, and logout reports false.
        User user = user(server, "rupert", new Recorder(), false);
        assertNull(user.sendMessage("sybil", "x".getBytes()));
        assertNull(user.sendGroupMessage(1L, "x".getBytes()));
        assertNull(user.pull());
        assertFalse(user.logout());
    }

    @Test
    public void unackedSendsTimeOutAfterTenSeconds() throws Exception {
        // A private server is used because this test stops it.
        StubServer own = new StubServer("127.0.0.1", 0, 0);
        own.start();
        Recorder recorder = new Recorder();
        User user = online(own, "trent", recorder, false);
        // an acked message leaves the timeout table
        String acked = user.sendMessage("victor", "x".getBytes());
        await(() -> recorder.acks.contains(acked));
        own.stop();
        await(() -> !user.isOnline());
        // Failed sends return null yet stay in the timeout table, and that is what lets them time
        // out below.
        assertNull(user.sendMessage("victor", "x".getBytes()));
        assertNull(user.sendGroupMessage(3L, "x".getBytes()));
        // 9 seconds is under the 10 second limit counted from these sends, so nothing may have
        // timed out yet.
        Thread.sleep(9000);
        assertTrue(recorder.timeouts.isEmpty());
        // Next, the 200 ms scanner reports both failed sends, one direct and one group.
        await(() -> recorder.timeouts.size() == 2);
        assertFalse(recorder.timeouts.contains(acked));
    }

    @Test
    public void lostConnectionGoesOfflineThenPingReconnectsAndKeepsAlive() throws Exception {
        StubServer own = new StubServer("127.0.0.1", 0, 0);
        own.start();
        Recorder recorder = new Recorder();
        User user = online(own, "walter", recorder, true);
        own.stop();
        // With ping on, stopping the server is seen as an offline status with reason
        // NETWORK_ISSUE.
        await(() -> recorder.statuses.contains("false:NETWORK_ISSUE"));
        own.start();
        // After the restart, reconnection gives a third status, online again.
        await(() -> user.isOnline() && recorder.statuses.size() == 3);
        // keepalives counts the pings the stub received, showing that ping keeps the new
        // connection alive.
        await(() -> own.keepalives.get() > 0);
        own.stop();
    }
}
