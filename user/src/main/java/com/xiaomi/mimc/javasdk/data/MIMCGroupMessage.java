/*
 * Immutable record of one topic message that User builds from a received P2T packet or from a sent
 * group packet reported as timed out. The constructor sets each field once. The payload array is
 * stored and returned as the same reference.
 */
package com.xiaomi.mimc.javasdk.data;

/**
 * A message to a topic; messages sort by sequence.
 */
public class MIMCGroupMessage implements Comparable<MIMCGroupMessage> {
    private final String packetId;
    private final long sequence;
    private final String fromAccount;
    private final String fromResource;
    private final long topicId;
    private final byte[] payload;
    private final long timestamp;

    public MIMCGroupMessage(String packetId, long sequence, String fromAccount, String fromResource,
        long topicId, byte[] payload, long timestamp) {
        this.packetId = packetId;
        this.sequence = sequence;
        this.fromAccount = fromAccount;
        this.fromResource = fromResource;
        this.topicId = topicId;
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

    public long getTopicId() {
        return topicId;
    }

    public byte[] getPayload() {
        return payload;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int compareTo(MIMCGroupMessage other) {
        // Orders by sequence alone through Long.compare, which cannot overflow the way a
        // subtraction could. Sequences 3 and 9 give a negative result, so 3 sorts first.
        return Long.compare(sequence, other.sequence);
    }
}
