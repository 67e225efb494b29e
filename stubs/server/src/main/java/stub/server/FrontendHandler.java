/*
 * Stand-in for the messaging service's frontend: one client connection of StubServer. It answers
 * CONN with a challenge, checks BIND against the token service's records, unbinds on UBND with a
 * KICK, and routes the packets that SECMSG carries. Headerless keepalives are only counted.
 */
package stub.server;

import com.google.protobuf.ByteString;
import com.xiaomi.message.common.PacketFactory;
import com.xiaomi.message.packet.PacketV5;
import com.xiaomi.message.packet.PacketV6;
import com.xiaomi.mimc.proto.MimcProto.P2PMessage;
import com.xiaomi.mimc.proto.MimcProto.Packet;
import com.xiaomi.mimc.proto.MimcProto.PacketAck;
import com.xiaomi.mimc.proto.MimcProto.PacketList;
import com.xiaomi.mimc.proto.MimcProto.PacketType;

import ims.ImsProto.BindRequest;
import ims.ImsProto.ConnResponse;
import ims.ImsProto.Header;
import ims.ImsProto.ResultResponse;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.ArrayList;
import java.util.List;

class FrontendHandler extends SimpleChannelInboundHandler<PacketV5> {
    /** A user bound on this connection. */
    static class Session {
        final Channel channel;
        final Header header;
        final StubServer.Account account;

        Session(Channel channel, Header header, StubServer.Account account) {
            this.channel = channel;
            this.header = header;
            this.account = account;
        }
    }

    private final StubServer server;
    private boolean v6;

    FrontendHandler(StubServer server) {
        this.server = server;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, PacketV5 packet) throws Exception {
        if (packet.header == null) {
            server.keepalives.incrementAndGet();
            return;
        }
        v6 = packet instanceof PacketV6;
        synchronized (server) {
            handle(ctx.channel(), packet);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        synchronized (server) {
            server.sessions.removeIf(s -> s.channel == ctx.channel());
        }
    }

    private void handle(Channel channel, PacketV5 packet) throws Exception {
        Header header = packet.header;
        String cmd = header.getCmd().toUpperCase();
        if (cmd.equals("CONN")) {
            send(channel, header, ConnResponse.newBuilder().setChallenge(StubServer.random()).build().toByteArray());
        } else if (cmd.equals("BIND")) {
            bind(channel, header, BindRequest.parseFrom(packet.body));
        } else if (cmd.equals("UBND")) {
            server.sessions.remove(find(channel, header));
            send(channel, header.toBuilder().setCmd("KICK").build(), ResultResponse.newBuilder()
                    .setResult(false).setErrorType("UBND").setErrorReason("logout").build().toByteArray());
        } else if (cmd.equals("SECMSG")) {
            Session session = find(channel, header);
            if (session != null) {
                route(session, Packet.parseFrom(packet.body));
            }
        }
    }

    private void bind(Channel channel, Header header, BindRequest bind) {
        StubServer.Account account = server.accountsByUuid.get(header.getUuid());
        String reason = null;
        if (account == null || !account.token.equals(bind.getToken())) {
            reason = "invalid-token";
        } else if (!PacketFactory.signature(header, account.token, account.securityKey).equals(bind.getSig())) {
            reason = "invalid-sig";
        }
        ResultResponse.Builder result = ResultResponse.newBuilder().setResult(reason == null);
        if (reason == null) {
            server.sessions.remove(find(channel, header));
            server.sessions.add(new Session(channel, header, account));
        } else {
            result.setErrorType("auth").setErrorReason(reason).setErrorDesc("BIND refused: " + reason);
        }
        send(channel, header, result.build().toByteArray());
    }

    private Session find(Channel channel, Header header) {
        for (Session s : server.sessions) {
            if (s.channel == channel && s.header.getUuid() == header.getUuid()
                    && s.header.getResource().equals(header.getResource())) {
                return s;
            }
        }
        return null;
    }

    private void route(Session from, Packet packet) throws Exception {
        String appKey = from.account.appId + "/";
        if (packet.getType() == PacketType.P2P_MESSAGE || packet.getType() == PacketType.P2T_MESSAGE) {
            Packet stored = packet.toBuilder().setSequence(server.sequences.incrementAndGet())
                    .setTimestamp(System.currentTimeMillis()).build();
            PacketAck ack = PacketAck.newBuilder().setPacketId(stored.getPacketId()).setSequence(stored.getSequence())
                    .setTimestamp(stored.getTimestamp()).build();
            push(from, StubServer.random(), stored.getPackage(), PacketType.PACKET_ACK, ack.toByteString());
            List<Session> targets = new ArrayList<>();
            // a topic message goes to every other session of the app, a one-to-one one to the recipient's
            String to = packet.getType() == PacketType.P2P_MESSAGE ? P2PMessage.parseFrom(packet.getPayload()).getTo().getAppAccount() : null;
            for (Session s : server.sessions) {
                if (s.account.appId == from.account.appId && (to == null ? s != from : s.account.appAccount.equals(to))) {
                    targets.add(s);
                }
            }
            if (to != null && targets.isEmpty()) {
                server.kept.computeIfAbsent(appKey + to, k -> new ArrayList<>()).add(stored);
            }
            for (Session s : targets) {
                deliver(s, List.of(stored));
            }
        } else if (packet.getType() == PacketType.PULL) {
            List<Packet> kept = server.kept.remove(appKey + from.account.appAccount);
            if (kept != null) {
                deliver(from, kept);
            }
        }
    }

    private void deliver(Session to, List<Packet> packets) {
        PacketList list = PacketList.newBuilder().setUuid(to.header.getUuid()).setResource(to.header.getResource())
                .setMaxSequence(packets.get(packets.size() - 1).getSequence()).addAllPackets(packets).build();
        push(to, StubServer.random(), packets.get(0).getPackage(), PacketType.COMPOUND, list.toByteString());
    }

    private void push(Session to, String packetId, String pkg, PacketType type, ByteString payload) {
        Packet packet = Packet.newBuilder().setPacketId(packetId).setPackage(pkg).setType(type).setPayload(payload).build();
        send(to.channel, to.header.toBuilder().setId(StubServer.random()).setCmd("SECMSG").build(), packet.toByteArray());
    }

    private void send(Channel channel, Header header, byte[] body) {
        PacketV5 packet = v6 ? new PacketV6() : new PacketV5();
        packet.setHeader(header);
        packet.setBody(body);
        channel.writeAndFlush(packet);
    }
}
