/*
 * Tests Connection, ConnectionHandler, PacketCodec and UserSession through Netty EmbeddedChannels,
 * with no real socket except in the failed-connect test. setUp makes a V6 connection and wraps its
 * handler in an embedded channel, which activates at once and so has already queued the CONN
 * frame. It also registers one session (chid 9, uuid 42) on that connection. Each test pushes
 * inbound frames built by packet() and checks the session's status, the connection's state and the
 * strings that the status handler appends to statuses.
 */
package com.xiaomi.message.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;
import com.xiaomi.UserSession;
import com.xiaomi.message.cipher.CipherUtil;
import com.xiaomi.message.common.Constants.OnlineStatus;
import com.xiaomi.message.common.Constants.ProtocolVersion;
import com.xiaomi.message.frontend.DefaultFrontend;
import com.xiaomi.message.frontend.Frontend;
import com.xiaomi.message.packet.PacketV5;
import com.xiaomi.message.packet.PacketV6;

import ims.ImsProto.ConnRequest;
import ims.ImsProto.ConnResponse;
import ims.ImsProto.Header;
import ims.ImsProto.ResultResponse;

import io.netty.channel.embedded.EmbeddedChannel;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

public class ConnectionHandlerTest {
    private Connection connection;
    private EmbeddedChannel channel;
    private UserSession user;
    private final List<String> statuses = new ArrayList<>();

    @Before
    public void setUp() {
        connection = new Connection(ProtocolVersion.V6);
        connection.setUdid("abcdefgh");
        channel = new EmbeddedChannel(new ConnectionHandler(connection));
        user = new UserSession((short) 9, 42L, " res ", connection);
        // Records "status:errType" for each notification; several tests compare the whole list, so
        // any extra or missing notification fails them.
        user.setHandler((status, type, reason, desc) -> statuses.add(status + ":" + type));
    }

    private static PacketV5 packet(String cmd, long uuid, String resource, byte[] body) {
        PacketV6 packet = new PacketV6();
        packet.setHeader(Header.newBuilder().setCmd(cmd).setChid(9).setUuid(uuid).setResource(resource)
                .setId("id-1").build());
        packet.setBody(body);
        return packet;
    }

    private static byte[] result(boolean ok) {
        return ResultResponse.newBuilder().setResult(ok).setErrorType("TYPE").build().toByteArray();
    }

    @Test
    public void handshakeSendsConnAndDerivesSessionKey() throws Exception {
        PacketV5 conn = channel.readOutbound();
        assertEquals(Connection.State.SOCK_CONNECTED, connection.getState());
        assertTrue(conn instanceof PacketV6);
        assertEquals("CONN", conn.header.getCmd());
        assertEquals("abcdefgh", ConnRequest.parseFrom(conn.body).getUdid());

        // The CONN answer has uuid 0 and an empty resource, so it is handled by the connection
        // itself and not matched to a user.
        channel.writeInbound(packet("CONN", 0, "", ConnResponse.newBuilder().setChallenge("12345")
                .build().toByteArray()));
        assertEquals(Connection.State.HANDSHAKE_CONNECTED, connection.getState());
        // The expected key is pinned to udid "abcdefgh" and challenge "12345", so changing either
        // input changes the expected bytes.
        assertArrayEquals(CipherUtil.encrypt("12345".getBytes(), "efgh345".getBytes()),
                connection.getSessionKey());
    }

    @Test
    public void bindResultSetsStatusAndTellsHandler() {
        channel.writeInbound(packet("BIND", 42, "res", result(true)));
        assertEquals(OnlineStatus.Online, user.getStatus());
        // The lowercase "bind" is handled like "BIND", so commands match without regard to case.
        channel.writeInbound(packet("bind", 42, "res", result(false)));
        assertEquals(OnlineStatus.Offline, user.getStatus());
        // The handler gets the error type even for a successful result, which is why the first
        // entry reads "Online:TYPE".
        assertEquals(List.of("Online:TYPE", "Offline:TYPE"), statuses);

        user.setHandler(null);
        channel.writeInbound(packet("BIND", 42, "res", result(true)));
        // With the handler removed, the status still changes and nothing is thrown.
        assertEquals(OnlineStatus.Online, user.getStatus());
        // a packet for another user reaches no session
        channel.writeInbound(packet("BIND", 43, "res", result(false)));
        // Sessions are keyed by uuid as well, so uuid 43 finds no session and user 42 stays
        // Online.
        assertEquals(OnlineStatus.Online, user.getStatus());
    }

    @Test
    public void secmsgReachesMessageHandler() {
        List<String> got = new ArrayList<>();
        user.setMessageHandler((chid, uuid, id, payload) -> got.add(chid + "/" + uuid + "/" + id + "/"
                + new String(payload)));
        channel.writeInbound(packet("SECMSG", 42, "res", "hi".getBytes()));
        // The chid, uuid and packet id come from the header, and the payload is the raw body,
        // "hi".
        assertEquals(List.of("9/42/id-1/hi"), got);
    }

    @Test
    public void kickFalseGoesOfflineAndKickTrueDoesNot() {
        // Calling setStatus directly does not notify the handler, as the single entry checked
        // below shows.
        user.setStatus(OnlineStatus.Online);
        // A KICK carrying result true leaves the user online; only result false takes it offline.
        channel.writeInbound(packet("KICK", 42, "res", result(true)));
        assertEquals(OnlineStatus.Online, user.getStatus());
        channel.writeInbound(packet("KICK", 42, "res", result(false)));
        assertEquals(OnlineStatus.Offline, user.getStatus());
        assertEquals(List.of("Offline:TYPE"), statuses);
    }

    @Test
    public void channelLossSetsEveryUserOffline() {
        UserSession other = new UserSession((short) 9, 43L, "res", connection);
        user.setStatus(OnlineStatus.Online);
        other.setStatus(OnlineStatus.Online);
        channel.close();
        assertEquals(Connection.State.NOT_CONNECTED, connection.getState());
        assertEquals(OnlineStatus.Offline, user.getStatus());
        assertEquals(OnlineStatus.Offline, other.getStatus());
        // Only user has a status handler, so the loss of the channel yields one entry, with error
        // type NETWORK_ISSUE.
        assertEquals(List.of("Offline:NETWORK_ISSUE"), statuses);
    }

    @Test
    public void codecRoundTripsV5V6AndKeepalive() {
        // Frames written by one codec are fed into a second codec, which checks that encoding and
        // decoding agree.
        EmbeddedChannel out = new EmbeddedChannel(new PacketCodec());
        EmbeddedChannel in = new EmbeddedChannel(new PacketCodec());
        PacketV5 v5 = new PacketV5();
        v5.setHeader(Header.newBuilder().setCmd("SECMSG").setId("x").build());
        v5.setBody(new byte[] {1, 2, 3});
        out.writeOutbound(v5, packet("BIND", 42, "res", new byte[0]), new PacketV6());
        for (Object frame : out.outboundMessages()) {
            in.writeInbound(frame);
        }
        PacketV5 first = in.readInbound();
        // The frame version survives the round trip: a plain PacketV5 comes back as PacketV5, not
        // as PacketV6.
        assertFalse(first instanceof PacketV6);
        assertEquals(v5.header, first.header);
        assertArrayEquals(v5.body, first.body);
        PacketV5 second = in.readInbound();
        assertTrue(second instanceof PacketV6);
        assertEquals("BIND", second.header.getCmd());
        PacketV5 keepalive = in.readInbound();
        assertTrue(keepalive instanceof PacketV6);
        assertNull(keepalive.header);
        // A V6 packet with neither header nor body decodes with a null header and an empty body,
        // not a null body.
        assertEquals(0, keepalive.body.length);
    }

    @Test
    public void sendIsRefusedUnlessOnlineWithIdAndPayload() {
        assertFalse(user.send("id", "x".getBytes()));
        user.setStatus(OnlineStatus.Online);
        // Even when online, an empty packet id or an empty payload is refused.
        assertFalse(user.send("", "x".getBytes()));
        assertFalse(user.send("id", new byte[0]));
        // online but before the handshake, the connection refuses the write
        assertFalse(connection.send(new PacketV6()));
    }

    /** The pools that live event loop threads belong to: "nioEventLoopGroup-3-1" is pool 3. */
    private static Set<String> eventLoopPools() {
        Set<String> pools = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("nioEventLoopGroup-")) {
                // Keeps the name up to its last '-', so every thread of one pool counts once.
                pools.add(thread.getName().substring(0, thread.getName().lastIndexOf('-')));
            }
        }
        return pools;
    }

    @Test
    public void failedConnectsReturnFalseAndShareOneEventLoopGroup() throws Exception {
        Connection connection = new Connection(ProtocolVersion.V6);
        int port;
        // The port is bound and then released, so connecting to it should be refused, with no
        // listener.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        connection.setFrontend(() -> new Frontend.FrontendPeer("127.0.0.1", port));
        Set<String> pools = eventLoopPools();
        for (int i = 0; i < 3; i++) {
            assertFalse(connection.connect());
        }
        // connect returns false instead of throwing, and the state falls back to NOT_CONNECTED
        // after each failure.
        assertEquals(Connection.State.NOT_CONNECTED, connection.getState());
        Set<String> added = eventLoopPools();
        added.removeAll(pools);
        // Three failed connects may add at most one new event loop pool, so each attempt must not
        // create a group of its own.
        assertTrue(added.toString(), added.size() <= 1);
    }

    @Test
    public void userKeyTrimsResource() {
        // The session was registered with " res ", and lookup by "res" finds it, so the resource
        // is trimmed in the key.
        assertSame(user, connection.getUser(9, 42L, "res"));
        assertNull(connection.getUser(9, 42L, "other"));
    }

    @Test
    public void formatAttrsJoinsSortedEntries() {
        Map<String, String> attrs = new TreeMap<>();
        // Both null and an empty map give the empty string.
        assertEquals("", UserSession.formatAttrs(null));
        assertEquals("", UserSession.formatAttrs(attrs));
        attrs.put("b", "2");
        attrs.put("a", "1");
        // Entries are joined as "key:value" in the map's iteration order; the TreeMap sorts "a"
        // before "b" even though "b" was put first.
        assertEquals("a:1,b:2", UserSession.formatAttrs(attrs));
    }

    @Test
    public void defaultFrontendIsTheProductionResolverDomain() {
        // Expects the host to be the domain that the production resolver reports here, with the
        // port fixed at 80.
        assertEquals("app.chat.example", new DefaultFrontend().getPeer().host);
        assertEquals(80, new DefaultFrontend().getPeer().port);
    }
}
