/*
 * Encodes and decodes a sequence ack with Wire. The fields go in a fixed order: the uuid as a
 * long, the resource as a flagged UTF string, then the sequence as a long. parseFrom reads them
 * back in that same order, so the two methods must change together.
 */
package com.xiaomi.mimc;

/**
 * A sequence ack: this uuid and resource have received everything up to the sequence.
 */
public class AckBuilder {
    private long uuid;
    private String resource;
    private long sequence;

    public AckBuilder setUuid(long uuid) {
        this.uuid = uuid;
        return this;
    }

    public AckBuilder setResource(String resource) {
        this.resource = resource;
        return this;
    }

    public AckBuilder setSequence(long sequence) {
        this.sequence = sequence;
        return this;
    }

    public byte[] toByteArray() {
        return Wire.write(out -> {
            out.writeLong(uuid);
            Wire.string(out, resource);
            out.writeLong(sequence);
        });
    }

    /**
     * A short buffer fails inside Wire.read and surfaces as PacketParseException.
     */
    public static AckBuilder parseFrom(byte[] bytes) throws PacketParseException {
        return Wire.read(bytes, in -> new AckBuilder().setUuid(in.readLong()).setResource(Wire.string(in))
                .setSequence(in.readLong()));
    }
}
