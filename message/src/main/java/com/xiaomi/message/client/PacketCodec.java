/*
 * Encodes and decodes the frames of PacketV5 and PacketV6 for Netty. Decoding reads the 8-byte
 * prefix without moving the reader index and returns with nothing until the whole frame has
 * arrived. A partial read therefore consumes no bytes, and ByteToMessageCodec keeps them for the
 * next call.
 */
package com.xiaomi.message.client;

import com.xiaomi.message.packet.PacketV5;
import com.xiaomi.message.packet.PacketV6;

import ims.ImsProto.Header;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageCodec;

import java.util.List;

/**
 * Frames a packet as version (5 or 6, a short), header length (a short), body length (an int),
 * header bytes and body bytes. A headerless packet has header length 0 and decodes with a null
 * header.
 */
public class PacketCodec extends ByteToMessageCodec<PacketV5> {
    private static final int PREFIX = 8;

    @Override
    protected void encode(ChannelHandlerContext ctx, PacketV5 packet, ByteBuf out) {
        // A null header or body is written with length 0; on decode that gives a null header and
        // an empty body.
        byte[] header = packet.header == null ? new byte[0] : packet.header.toByteArray();
        byte[] body = packet.body == null ? new byte[0] : packet.body;
        out.writeShort(packet instanceof PacketV6 ? 6 : 5);
        out.writeShort(header.length);
        out.writeInt(body.length);
        out.writeBytes(header);
        out.writeBytes(body);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        if (in.readableBytes() < PREFIX) {
            return;
        }
        int start = in.readerIndex();
        int version = in.getShort(start);
        // The header length is read unsigned, up to 65535, while the body length is a signed int.
        int headerLength = in.getUnsignedShort(start + 2);
        int bodyLength = in.getInt(start + 4);
        if (in.readableBytes() < PREFIX + headerLength + bodyLength) {
            return;
        }
        in.skipBytes(PREFIX);
        // Any version other than 6 decodes as a PacketV5.
        PacketV5 packet = version == 6 ? new PacketV6() : new PacketV5();
        if (headerLength > 0) {
            byte[] header = new byte[headerLength];
            in.readBytes(header);
            packet.setHeader(Header.parseFrom(header));
        }
        byte[] body = new byte[bodyLength];
        in.readBytes(body);
        packet.setBody(body);
        out.add(packet);
    }
}
