package com.xiaomi.mimc;

/**
 * A payload of bytes.
 */
public final class a {
    private final byte[] bytes;

    private a(byte[] bytes) {
        this.bytes = bytes;
    }

    public static a a(byte[] bytes) {
        return new a(bytes);
    }

    public byte[] b() {
        return bytes;
    }
}
