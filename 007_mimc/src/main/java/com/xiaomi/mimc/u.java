package com.xiaomi.mimc;

/**
 * A log output.
 */
public interface u {
    void a(String msg);

    void a(String msg, Throwable t);
}
