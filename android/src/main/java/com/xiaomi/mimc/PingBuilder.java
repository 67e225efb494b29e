/*
 * Encodes a pull request as the uuid (a long) followed by the resource as a flagged UTF string.
 * parseFrom reads them in that order.
 */
package com.xiaomi.mimc;

/**
 * A pull: asks for what the server keeps for this uuid and resource.
 */
public class PingBuilder {
    private long uuid;
    private String resource;

    public PingBuilder setUuid(long uuid) {
        this.uuid = uuid;
        return this;
    }

    public PingBuilder setResource(String resource) {
        this.resource = resource;
        return this;
    }

    public byte[] toByteArray() {
        return Wire.write(out -> {
            out.writeLong(uuid);
            // A null resource is written as a single false flag and parses back as null.
            Wire.string(out, resource);
        });
    }

    public static PingBuilder parseFrom(byte[] bytes) throws PacketParseException {
        return Wire.read(bytes, in -> new PingBuilder().setUuid(in.readLong()).setResource(Wire.string(in)));
    }
}
