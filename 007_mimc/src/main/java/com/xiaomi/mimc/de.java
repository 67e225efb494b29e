package com.xiaomi.mimc;

/**
 * Forwards each line to both outputs; either may be null.
 */
public class de implements u {
    private final u first;
    private final u second;

    public de(u first, u second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void a(String msg) {
        if (first != null) {
            first.a(msg);
        }
        if (second != null) {
            second.a(msg);
        }
    }

    @Override
    public void a(String msg, Throwable t) {
        if (first != null) {
            first.a(msg, t);
        }
        if (second != null) {
            second.a(msg, t);
        }
    }
}
