package com.xiaomi.mimc.javasdk.user;

/**
 * Pairs a sent packet with its send time in milliseconds. The scanner compares that time with
 * System.currentTimeMillis().
 */
public class TimeoutPacket {

    private com.xiaomi.mimc.proto.a.k mimcPacket;
    private long timestamp;

    public TimeoutPacket(com.xiaomi.mimc.proto.a.k mimcPacket, long timeStamp) {
        this.mimcPacket = mimcPacket;
        this.timestamp = timeStamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public com.xiaomi.mimc.proto.a.k getMimcPacket() {
        return mimcPacket;
    }

    public void setMimcPacket(com.xiaomi.mimc.proto.a.k mimcPacket) {
        this.mimcPacket = mimcPacket;
    }
}
