package com.xiaomi.mimc;

/**
 * The server's ack of a packet.
 */
public class dl {
    private String packetId;

    public dl a(String packetId) {
        this.packetId = packetId;
        return this;
    }

    public String d() {
        return packetId;
    }

    public byte[] c() {
        return Wire.write(out -> Wire.string(out, packetId));
    }

    public static dl b(byte[] bytes) throws e {
        return Wire.read(bytes, in -> new dl().a(Wire.string(in)));
    }
}
