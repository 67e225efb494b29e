/*
 * Keeps a single ConsoleLogger behind the Logger interface and forwards each of the four levels to
 * it unchanged. instance returns the one static container, created when the class loads, and no
 * method replaces the inner logger.
 */
package com.xiaomi.mimc.javasdk.log;

/**
 * The one logger of the process, shared by every session, connection and user.
 */
public class LoggerContainer implements Logger {
    private static final LoggerContainer INSTANCE = new LoggerContainer();

    private final Logger logger = new ConsoleLogger();

    public static LoggerContainer instance() {
        return INSTANCE;
    }

    @Override
    public void debug(String msg, Object... args) {
        logger.debug(msg, args);
    }

    @Override
    public void info(String msg, Object... args) {
        logger.info(msg, args);
    }

    @Override
    public void warn(String msg, Object... args) {
        logger.warn(msg, args);
    }

    @Override
    public void error(String msg, Object... args) {
        logger.error(msg, args);
    }
}
