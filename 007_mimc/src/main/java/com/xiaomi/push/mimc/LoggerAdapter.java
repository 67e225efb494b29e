package com.xiaomi.push.mimc;

import com.xiaomi.mimc.u;

/**
 * Forwards both a(...) calls unchanged to the LoggerInterface passed in. setTag is never called
 * here.
 */
final class LoggerAdapter implements u {
    final LoggerInterface logger;
    LoggerInterface delegate;

    LoggerAdapter(LoggerInterface custom) {
        this.logger = custom;
        this.delegate = logger;
    }

    @Override
    public void a(String msg) {
        delegate.log(msg);
    }

    @Override
    public void a(String msg, Throwable e) {
        delegate.log(msg, e);
    }
}
