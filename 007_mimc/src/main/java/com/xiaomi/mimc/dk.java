package com.xiaomi.mimc;

/**
 * A packet: id, type, payload and the sequence the server gave it.
 */
public class dk {
    private String packetId;
    private int type;
    private a payload;
    private long sequence;

    public dk a(String packetId) {
        this.packetId = packetId;
        return this;
    }

    public String d() {
        return packetId;
    }

    public dk a(int type) {
        this.type = type;
        return this;
    }

    public int k() {
        return type;
    }

    public dk a(a payload) {
        this.payload = payload;
        return this;
    }

    public a l() {
        return payload;
    }

    public dk b(long sequence) {
        this.sequence = sequence;
        return this;
    }

    public long h() {
        return sequence;
    }

    public byte[] c() {
        return Wire.write(out -> {
            Wire.string(out, packetId);
            out.writeInt(type);
            Wire.bytes(out, payload == null ? null : payload.b());
            out.writeLong(sequence);
        });
    }

    public static dk b(byte[] bytes) throws e {
        return Wire.read(bytes, in -> {
            dk packet = new dk().a(Wire.string(in)).a(in.readInt());
            byte[] payload = Wire.bytes(in);
            return packet.a(payload == null ? null : a.a(payload)).b(in.readLong());
        });
    }
}
