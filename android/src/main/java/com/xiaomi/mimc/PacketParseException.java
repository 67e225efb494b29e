package com.xiaomi.mimc;

/**
 * Thrown when bytes don't parse as the message asked for.
 */
public class PacketParseException extends Exception {
    public PacketParseException(Throwable cause) {
        super(cause);
    }
}
