package com.xiaomi.message.common;

public class Constants {
    public enum OnlineStatus {
        Online,
        Offline
    }

    /**
     * The frame version a Connection speaks; only V6 sends keepalives.
     */
    public enum ProtocolVersion {
        V5,
        V6
    }
}
