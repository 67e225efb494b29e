/*
 * Pairs a built packet with the millisecond clock time it was recorded, so a periodic scan can
 * compare that time with the current clock and report packets left unacknowledged too long.
 */
package com.xiaomi.mimc.javasdk.user;

import com.xiaomi.mimc.proto.MimcProto;

public class TimeoutPacket {

    private MimcProto.Packet mimcPacket;
    private long timestamp;

    public TimeoutPacket(MimcProto.Packet mimcPacket, long timeStamp) {
        this.mimcPacket = mimcPacket;
        this.timestamp = timeStamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public MimcProto.Packet getMimcPacket() {
        return mimcPacket;
    }

    public void setMimcPacket(MimcProto.Packet mimcPacket) {
        this.mimcPacket = mimcPacket;
    }
}
