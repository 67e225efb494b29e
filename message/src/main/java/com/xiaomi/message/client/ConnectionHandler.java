/*
 * A Netty inbound handler that runs the handshake and dispatches decoded packets for one
 * Connection. On activation it sends CONN, and the CONN response completes the handshake. Every
 * other packet is routed by its header's chid, uuid and resource to a registered UserSession. BIND
 * and KICK results change that session's status and reach its OnlineStatusHandler, SECMSG bodies
 * go to its MessageHandler, and other commands are dropped. Errors and socket closure mark the
 * connection NOT_CONNECTED and every session Offline, which lets pingTick reconnect.
 */
package com.xiaomi.message.client;

import com.xiaomi.UserSession;
import com.xiaomi.message.common.DeviceInfo;
import com.xiaomi.message.common.Constants.OnlineStatus;
import com.xiaomi.message.common.Constants.ProtocolVersion;
import com.xiaomi.message.packet.PacketV5;
import com.xiaomi.message.packet.PacketV6;
import com.xiaomi.mimc.javasdk.log.LoggerContainer;

import ims.ImsProto.ConnRequest;
import ims.ImsProto.ConnResponse;
import ims.ImsProto.Header;
import ims.ImsProto.ResultResponse;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.apache.commons.lang.StringUtils;

/**
 * Only messages of type PacketV5 reach channelRead0; SimpleChannelInboundHandler passes other
 * types on down the pipeline.
 */
public class ConnectionHandler extends SimpleChannelInboundHandler<PacketV5> {
    LoggerContainer loggerContainer = LoggerContainer.instance();
    private Connection connection;

    public ConnectionHandler(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        loggerContainer.info("==================  Actived  ====================");
        loggerContainer.info("channelActive ctx: {}", ctx);
        // Set before CONN is written, so the state is SOCK_CONNECTED while the response is pending
        // and pingTick doesn't reconnect meanwhile.
        this.connection.setState(Connection.State.SOCK_CONNECTED);

        Header.Builder headerBuilder = Header.newBuilder();
        headerBuilder.setServer("xiaomi.com");
        // The CONN header uses cipher 0 and the uuid from DeviceInfo rather than any session's
        // uuid.
        headerBuilder.setCipher(0);
        headerBuilder.setCmd("CONN");
        headerBuilder.setUuid(DeviceInfo.getInstance().getUuid());

        ConnRequest.Builder connBuilder = ConnRequest.newBuilder();
        connBuilder.setVersion(106);
        // trimToEmpty turns null fields into empty strings, so the protobuf setters, which reject
        // null, never get one.
        connBuilder.setModel(StringUtils.trimToEmpty(this.connection.getModel()));
        connBuilder.setOs(StringUtils.trimToEmpty(this.connection.getOs()));
        connBuilder.setUdid(StringUtils.trimToEmpty(this.connection.getUdid()));
        connBuilder.setSdk(33);
        connBuilder.setConnpt(StringUtils.trimToEmpty(this.connection.getConnpt()));
        // Host and port were stored by Connection.connect before the socket connected; host h and
        // port 80 give "h:80".
        connBuilder.setHost(String.format("%s:%s", this.connection.getHost(), this.connection.getPort()));
        connBuilder.setLocale(StringUtils.trimToEmpty(this.connection.getLocale()));
        connBuilder.setAndver(this.connection.getAndver());

        Header header = headerBuilder.build();
        ConnRequest req = connBuilder.build();

        // For any other version no CONN is sent, and the state stays SOCK_CONNECTED.
        if (this.connection.getProtoVersion() == ProtocolVersion.V5) {
            PacketV5 packet = new PacketV5();
            packet.setHeader(header);
            packet.setBody(req.toByteArray());
            ctx.writeAndFlush(packet);
            loggerContainer.info("SendData, V5, CONN, header:{}, packet:{}", header, req);
        } else if (this.connection.getProtoVersion() == ProtocolVersion.V6) {
            PacketV6 packet = new PacketV6();
            packet.setHeader(header);
            packet.setBody(req.toByteArray());
            ctx.writeAndFlush(packet);
            loggerContainer.info("SendData, V6, CONN, header:{}, packet:{}", header, req);
        }
    }

    protected void handlePacket(ChannelHandlerContext ctx, PacketV5 packet) throws Exception {
        loggerContainer.info("RecvData, id:{}, chid:{}, uuid:{}, cmd: {}",
                packet.header.getId(), packet.header.getChid(), packet.header.getUuid(), packet.header.getCmd());
        String cmd = packet.header.getCmd();
        // CONN is handled before the user lookup because it belongs to the connection, not to a
        // session.
        if ("CONN".equalsIgnoreCase(cmd)) {
            ConnResponse resp = ConnResponse.parseFrom(packet.body);
            // setChallenge derives the session key from the challenge first. The state change
            // then releases the polling loop in UserSession.login.
            this.connection.setChallenge(resp.getChallenge());
            this.connection.setState(Connection.State.HANDSHAKE_CONNECTED);
            loggerContainer.info("RecvData, id:{}, chid:{}, uuid:{}, cmd: {}, header:{}, rawData:{}",
                    packet.header.getId(), packet.header.getChid(), packet.header.getUuid(), packet.header.getCmd(), packet.header, resp);
            return;
        }

        // lookup local user session
        UserSession user = this.connection.getUser(
                packet.header.getChid(), packet.header.getUuid(), packet.header.getResource());
        // Packets for sessions not registered on this connection are logged and dropped.
        if (user == null) {
            loggerContainer.warn("RecvData, NoUserMatch, id:{}, chid:{}, uuid:{}, cmd: {}",
                    packet.header.getId(), packet.header.getChid(), packet.header.getUuid(), packet.header.getCmd());
            return;
        }
        if ("BIND".equalsIgnoreCase(cmd)) {
            ResultResponse resp = ResultResponse.parseFrom(packet.body);
            loggerContainer.info("RecvData, id:{}, chid:{}, uuid:{}, cmd: {}, header:{}, rawData:{}",
                    packet.header.getId(), packet.header.getChid(), packet.header.getUuid(), packet.header.getCmd(), packet.header, resp);
            // A true result means Online and false means Offline. The status is set before the
            // handler check, so it changes even when no handler is set.
            OnlineStatus onlineStatus = resp.getResult() ?
                    OnlineStatus.Online : OnlineStatus.Offline;
            user.setStatus(onlineStatus);
            if (user.getHandler() == null) {
                loggerContainer.warn("OnlineStatusHandler, NotSet, header:{}, packet:{}", packet.header, resp);
                return;
            }
            user.getHandler().onlineStatusChanged(
                    onlineStatus, resp.getErrorType(), resp.getErrorReason(), resp.getErrorDesc());
        } else if ("SECMSG".equalsIgnoreCase(cmd)) {
            if (user.getMessageHandler() == null) {
                loggerContainer.warn("MessageHandler, NotSet, header:{}", packet.header);
                return;
            }
            // The SECMSG body is passed unparsed, together with the header's chid, uuid and id.
            user.getMessageHandler().onMessage(
                    packet.header.getChid(), packet.header.getUuid(), packet.header.getId(), packet.body);
        } else if ("KICK".equalsIgnoreCase(cmd)) {
            ResultResponse resp = ResultResponse.parseFrom(packet.body);
            loggerContainer.info("RecvData, id:{}, chid:{}, uuid:{}, cmd: {}, header:{}, rawData:{}",
                    packet.header.getId(), packet.header.getChid(), packet.header.getUuid(), packet.header.getCmd(), packet.header, resp);
            // Only a false result acts: the status drops to Offline and the handler, if set, is
            // told. A true KICK result is just logged.
            if (!resp.getResult()) {
                loggerContainer.warn("uuid:{} XMMsgKick Resp result:{}", user.getUuid(), resp.getResult());
                user.setStatus(OnlineStatus.Offline);
                if (user.getHandler() != null) {
                    user.getHandler().onlineStatusChanged(
                            OnlineStatus.Offline, resp.getErrorType(), resp.getErrorReason(), resp.getErrorDesc());
                }

            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        loggerContainer.warn("exceptionCaught ctx:{} stack:{} message:{}",
                ctx, cause.getStackTrace(), cause.getMessage());
        // Closing the channel also fires channelInactive, so sessions can get the Offline callback
        // twice for one failure.
        ctx.close();
        notifyAllOffline();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        loggerContainer.warn("channelInactive ctx:{}", ctx);
        notifyAllOffline();
    }

    /**
     * Resets the state first, so Connection.send refuses writes and pingTick reconnects. Each
     * session then goes Offline with NETWORK_ISSUE in all three error fields, whether or not it
     * was Online.
     */
    private void notifyAllOffline() {
        this.connection.setState(Connection.State.NOT_CONNECTED);
        for (UserSession user : this.connection.getUsers().values()) {
            user.setStatus(OnlineStatus.Offline);
            if (user.getHandler() != null) {
                user.getHandler().onlineStatusChanged(OnlineStatus.Offline,
                        "NETWORK_ISSUE", "NETWORK_ISSUE", "NETWORK_ISSUE");
            }
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext context, PacketV5 o) throws Exception {
        this.handlePacket(context, o);
    }
}
