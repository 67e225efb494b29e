package com.xiaomi.mimc.javasdk.data;

/**
 * The server's ack of a sent packet, with the sequence and time it gave the message.
 */
public class MIMCServerAck {
    private final String packetId;
    private final long sequence;
    private final long timestamp;

    public MIMCServerAck(String packetId, long sequence, long timestamp) {
        this.packetId = packetId;
        this.sequence = sequence;
        this.timestamp = timestamp;
    }

    public String getPacketId() {
        return packetId;
    }

    public long getSequence() {
        return sequence;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
