/*
 * Carries one protocol unit: a string id, an integer type, an optional payload and a sequence
 * number. Wire encodes them in order as a flagged string, an int, length-prefixed bytes and a
 * long, and parseFrom reads them back in that same order.
 */
package com.xiaomi.mimc;

/**
 * A packet: id, type, payload and the sequence the server gave it.
 */
public class Packet {
    private String packetId;
    private int type;
    private Payload payload;
    /**
     * Stays 0 until set, and is written either way.
     */
    private long sequence;

    public Packet setPacketId(String packetId) {
        this.packetId = packetId;
        return this;
    }

    public String getPacketId() {
        return packetId;
    }

    public Packet setType(int type) {
        this.type = type;
        return this;
    }

    public int getType() {
        return type;
    }

    public Packet setPayload(Payload payload) {
        this.payload = payload;
        return this;
    }

    public Payload getPayload() {
        return payload;
    }

    public Packet setSequence(long sequence) {
        this.sequence = sequence;
        return this;
    }

    public long getSequence() {
        return sequence;
    }

    public byte[] toByteArray() {
        return Wire.write(out -> {
            Wire.string(out, packetId);
            out.writeInt(type);
            // A null payload and a Payload wrapping null both encode as -1. Both therefore parse
            // back as a null payload.
            Wire.bytes(out, payload == null ? null : payload.bytes());
            out.writeLong(sequence);
        });
    }

    public static Packet parseFrom(byte[] bytes) throws PacketParseException {
        return Wire.read(bytes, in -> {
            Packet packet = new Packet().setPacketId(Wire.string(in)).setType(in.readInt());
            byte[] payload = Wire.bytes(in);
            return packet.setPayload(payload == null ? null : Payload.wrap(payload)).setSequence(in.readLong());
        });
    }
}
