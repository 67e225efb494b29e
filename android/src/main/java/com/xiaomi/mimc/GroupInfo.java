/*
 * Identifies a group by app id and group id and encodes them as two longs, app id first. parseFrom
 * reads the 16 bytes back in that order.
 */
package com.xiaomi.mimc;

/**
 * A group: app id and group id.
 */
public class GroupInfo {
    private long appId;
    private long groupId;

    public GroupInfo setAppId(long appId) {
        this.appId = appId;
        return this;
    }

    public GroupInfo setId(long groupId) {
        this.groupId = groupId;
        return this;
    }

    public long getId() {
        return groupId;
    }

    public byte[] toByteArray() {
        return Wire.write(out -> {
            out.writeLong(appId);
            out.writeLong(groupId);
        });
    }

    public static GroupInfo parseFrom(byte[] bytes) throws PacketParseException {
        // Fewer than 16 bytes end in an EOFException, reported as PacketParseException. Bytes
        // after the first 16 are ignored.
        return Wire.read(bytes, in -> new GroupInfo().setAppId(in.readLong()).setId(in.readLong()));
    }
}
