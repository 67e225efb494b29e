/*
 * Netty calls initChannel once for each new socket channel. Each call adds a fresh PacketCodec and
 * then a ConnectionHandler for the given Connection, so inbound bytes are framed into packets
 * before the handler sees them.
 */
package com.xiaomi.message.client;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

/**
 * A Connection's pipeline: the frame codec, then its ConnectionHandler.
 */
public class ConnectionInitializer extends ChannelInitializer<SocketChannel> {
    private final Connection connection;

    public ConnectionInitializer(Connection connection) {
        this.connection = connection;
    }

    @Override
    protected void initChannel(SocketChannel channel) {
        channel.pipeline().addLast(new PacketCodec(), new ConnectionHandler(connection));
    }
}
