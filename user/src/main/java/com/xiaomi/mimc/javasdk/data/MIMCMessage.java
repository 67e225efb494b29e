/*
 * Immutable record of one direct message that User builds from a received P2P packet or from a
 * sent packet reported as timed out; unlike the group record it carries no topic id.
 */
package com.xiaomi.mimc.javasdk.data;

/**
 * A one-to-one message; messages sort by sequence.
 */
public class MIMCMessage implements Comparable<MIMCMessage> {
    private final String packetId;
    private final long sequence;
    private final String fromAccount;
    private final String fromResource;
    private final byte[] payload;
    private final long timestamp;

    public MIMCMessage(String packetId, long sequence, String fromAccount, String fromResource,
        byte[] payload, long timestamp) {
        this.packetId = packetId;
        this.sequence = sequence;
        this.fromAccount = fromAccount;
        this.fromResource = fromResource;
        this.payload = payload;
        this.timestamp = timestamp;
    }

    public String getPacketId() {
        return packetId;
    }

    public long getSequence() {
        return sequence;
    }

    public String getFromAccount() {
        return fromAccount;
    }

    public String getFromResource() {
        return fromResource;
    }

    public byte[] getPayload() {
        return payload;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int compareTo(MIMCMessage other) {
        // Two messages with the same sequence compare as 0 even if their other fields differ. User
        // drops repeated sequences before sorting, so the batches it builds hold distinct
        // sequences.
        return Long.compare(sequence, other.sequence);
    }
}
