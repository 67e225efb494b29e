package com.xiaomi.mimc;

/**
 * A log output.
 */
public interface LogWriter {
    void log(String msg);

    void log(String msg, Throwable t);
}
