package com.xiaomi.mimc;

/**
 * A group: app id and group id.
 */
public class dh {
    private long appId;
    private long groupId;

    public dh a(long appId) {
        this.appId = appId;
        return this;
    }

    public dh b(long groupId) {
        this.groupId = groupId;
        return this;
    }

    public long f() {
        return groupId;
    }

    public byte[] c() {
        return Wire.write(out -> {
            out.writeLong(appId);
            out.writeLong(groupId);
        });
    }

    public static dh b(byte[] bytes) throws e {
        return Wire.read(bytes, in -> new dh().a(in.readLong()).b(in.readLong()));
    }
}
