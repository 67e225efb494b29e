package com.xiaomi.mimc;

/**
 * A one-to-one message: payload, sender and recipient.
 */
public class di {
    private a payload;
    private dp from;
    private dp to;

    public di a(a payload) {
        this.payload = payload;
        return this;
    }

    public a h() {
        return payload;
    }

    public di a(dp from) {
        this.from = from;
        return this;
    }

    public dp e() {
        return from;
    }

    public di b(dp to) {
        this.to = to;
        return this;
    }

    public dp g() {
        return to;
    }

    public byte[] c() {
        return Wire.write(out -> {
            Wire.bytes(out, payload.b());
            Wire.bytes(out, from.c());
            Wire.bytes(out, to.c());
        });
    }

    public static di b(byte[] bytes) throws e {
        byte[][] fields = Wire.read(bytes, in -> new byte[][] {Wire.bytes(in), Wire.bytes(in), Wire.bytes(in)});
        return new di().a(a.a(fields[0])).a(dp.b(fields[1])).b(dp.b(fields[2]));
    }
}
