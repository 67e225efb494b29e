package com.xiaomi.mimc;

/**
 * Thrown when bytes don't parse as the message asked for.
 */
public class e extends Exception {
    public e(Throwable cause) {
        super(cause);
    }
}
