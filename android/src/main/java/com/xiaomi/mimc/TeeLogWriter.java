/*
 * Sends every message to up to two LogWriters, so one log line can reach two outputs.
 */
package com.xiaomi.mimc;

/**
 * Forwards each line to both outputs; either may be null.
 */
public class TeeLogWriter implements LogWriter {
    private final LogWriter first;
    private final LogWriter second;

    public TeeLogWriter(LogWriter first, LogWriter second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void log(String msg) {
        // first always runs before second. An exception thrown by first stops second from running.
        if (first != null) {
            first.log(msg);
        }
        if (second != null) {
            second.log(msg);
        }
    }

    @Override
    public void log(String msg, Throwable t) {
        if (first != null) {
            first.log(msg, t);
        }
        if (second != null) {
            second.log(msg, t);
        }
    }
}
