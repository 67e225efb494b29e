package com.xiaomi.message.handler;

/**
 * Hears the SECMSG packets addressed to one session; the caller implements it.
 */
public interface MessageHandler {
    void onMessage(int chid, long uuid, String packetId, byte[] payload);
}
