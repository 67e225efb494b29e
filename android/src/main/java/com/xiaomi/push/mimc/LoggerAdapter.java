package com.xiaomi.push.mimc;

import com.xiaomi.mimc.LogWriter;

/**
 * Forwards both log(...) calls unchanged to the LoggerInterface passed in. setTag is never called
 * here.
 */
final class LoggerAdapter implements LogWriter {
    final LoggerInterface logger;
    LoggerInterface delegate;

    LoggerAdapter(LoggerInterface custom) {
        this.logger = custom;
        this.delegate = logger;
    }

    @Override
    public void log(String msg) {
        delegate.log(msg);
    }

    @Override
    public void log(String msg, Throwable e) {
        delegate.log(msg, e);
    }
}
