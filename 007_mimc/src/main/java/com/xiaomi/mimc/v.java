package com.xiaomi.mimc;

/**
 * The SDK's log: a line goes out when its level (MimcLogger's constants) is at or above the level
 * set, and only once a logger is set.
 */
public final class v {
    private static final int DEBUG = 1;
    private static final int WARN = 2;
    private static final int INFO = 0;

    private static volatile int level = INFO;
    private static volatile u logger;

    public static void a(int l) {
        level = l;
    }

    public static void a(u l) {
        logger = l;
    }

    public static void a(String msg) {
        log(WARN, msg);
    }

    public static void b(String msg) {
        log(INFO, msg);
    }

    public static void c(String msg) {
        log(DEBUG, msg);
    }

    private static void log(int l, String msg) {
        u out = logger;
        if (out != null && l >= level) {
            out.a(msg);
        }
    }
}
