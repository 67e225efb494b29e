package com.xiaomi.mimc.javasdk.log;

/**
 * A log output; messages take SLF4J-style "{}" placeholders filled by the arguments in order.
 */
public interface Logger {
    void debug(String msg, Object... args);

    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);
}
