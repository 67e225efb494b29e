/*
 * Wraps a byte array without copying it, so later changes to the array show through bytes().
 */
package com.xiaomi.mimc;

/**
 * A payload of bytes.
 */
public final class Payload {
    private final byte[] bytes;

    private Payload(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Payload wrap(byte[] bytes) {
        return new Payload(bytes);
    }

    public byte[] bytes() {
        return bytes;
    }
}
