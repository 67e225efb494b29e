/*
 * Carries the id of the packet the server has acknowledged, encoded as one flagged UTF string.
 */
package com.xiaomi.mimc;

/**
 * The server's ack of a packet.
 */
public class ServerAckPacket {
    private String packetId;

    public ServerAckPacket setPacketId(String packetId) {
        this.packetId = packetId;
        return this;
    }

    public String getPacketId() {
        return packetId;
    }

    public byte[] toByteArray() {
        // A null id encodes as a single false flag and parses back as null.
        return Wire.write(out -> Wire.string(out, packetId));
    }

    public static ServerAckPacket parseFrom(byte[] bytes) throws PacketParseException {
        return Wire.read(bytes, in -> new ServerAckPacket().setPacketId(Wire.string(in)));
    }
}
