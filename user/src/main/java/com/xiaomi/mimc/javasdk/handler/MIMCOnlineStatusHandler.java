package com.xiaomi.mimc.javasdk.handler;

/**
 * Hears a User go online or offline; the caller implements it.
 */
public interface MIMCOnlineStatusHandler {
    void statusChange(boolean isOnline, String errType, String errReason, String errDescription);
}
