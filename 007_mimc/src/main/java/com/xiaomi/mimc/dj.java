package com.xiaomi.mimc;

/**
 * A group message: payload, sender and group.
 */
public class dj {
    private a payload;
    private dp from;
    private dh group;

    public dj a(a payload) {
        this.payload = payload;
        return this;
    }

    public a h() {
        return payload;
    }

    public dj a(dp from) {
        this.from = from;
        return this;
    }

    public dp e() {
        return from;
    }

    public dj a(dh group) {
        this.group = group;
        return this;
    }

    public dh g() {
        return group;
    }

    public byte[] c() {
        return Wire.write(out -> {
            Wire.bytes(out, payload.b());
            Wire.bytes(out, from.c());
            Wire.bytes(out, group.c());
        });
    }

    public static dj b(byte[] bytes) throws e {
        byte[][] fields = Wire.read(bytes, in -> new byte[][] {Wire.bytes(in), Wire.bytes(in), Wire.bytes(in)});
        return new dj().a(a.a(fields[0])).a(dp.b(fields[1])).a(dh.b(fields[2]));
    }
}
