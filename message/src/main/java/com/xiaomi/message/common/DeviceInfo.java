package com.xiaomi.message.common;

import java.security.SecureRandom;

/**
 * This device as the frontend sees it: a uuid made once per process, carried by every CONN header.
 */
public class DeviceInfo {
    private static final DeviceInfo INSTANCE = new DeviceInfo();

    private final long uuid = new SecureRandom().nextLong() & Long.MAX_VALUE;

    public static DeviceInfo getInstance() {
        return INSTANCE;
    }

    public long getUuid() {
        return uuid;
    }
}
