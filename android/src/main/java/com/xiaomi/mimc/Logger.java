package com.xiaomi.mimc;

/**
 * The SDK's log: a line goes out when its level (MimcLogger's constants) is at or above the level
 * set, and only once a logger is set.
 */
public final class Logger {
    private static final int DEBUG = 1;
    private static final int WARN = 2;
    private static final int INFO = 0;

    private static volatile int level = INFO;
    private static volatile LogWriter logger;

    public static void setLevel(int l) {
        level = l;
    }

    public static void setWriter(LogWriter l) {
        logger = l;
    }

    public static void warn(String msg) {
        log(WARN, msg);
    }

    public static void info(String msg) {
        log(INFO, msg);
    }

    public static void debug(String msg) {
        log(DEBUG, msg);
    }

    private static void log(int l, String msg) {
        LogWriter out = logger;
        if (out != null && l >= level) {
            out.log(msg);
        }
    }
}
