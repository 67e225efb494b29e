package com.xiaomi.mimc;

/**
 * A pull: asks for what the server keeps for this uuid and resource.
 */
public class dn {
    private long uuid;
    private String resource;

    public dn a(long uuid) {
        this.uuid = uuid;
        return this;
    }

    public dn a(String resource) {
        this.resource = resource;
        return this;
    }

    public byte[] c() {
        return Wire.write(out -> {
            out.writeLong(uuid);
            Wire.string(out, resource);
        });
    }

    public static dn b(byte[] bytes) throws e {
        return Wire.read(bytes, in -> new dn().a(in.readLong()).a(Wire.string(in)));
    }
}
