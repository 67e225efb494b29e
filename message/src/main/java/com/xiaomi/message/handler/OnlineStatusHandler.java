package com.xiaomi.message.handler;

import com.xiaomi.message.common.Constants.OnlineStatus;

/**
 * Hears one session go online or offline, with the reason given; the caller implements it.
 */
public interface OnlineStatusHandler {
    void onlineStatusChanged(OnlineStatus status, String errType, String errReason, String errDesc);
}
