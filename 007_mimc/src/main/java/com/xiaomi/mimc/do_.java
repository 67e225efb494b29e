package com.xiaomi.mimc;

/**
 * A sequence ack: this uuid and resource have received everything up to the sequence.
 */
public class do_ {
    private long uuid;
    private String resource;
    private long sequence;

    public do_ a(long uuid) {
        this.uuid = uuid;
        return this;
    }

    public do_ a(String resource) {
        this.resource = resource;
        return this;
    }

    public do_ b(long sequence) {
        this.sequence = sequence;
        return this;
    }

    public byte[] c() {
        return Wire.write(out -> {
            out.writeLong(uuid);
            Wire.string(out, resource);
            out.writeLong(sequence);
        });
    }

    public static do_ b(byte[] bytes) throws e {
        return Wire.read(bytes, in -> new do_().a(in.readLong()).a(Wire.string(in)).b(in.readLong()));
    }
}
