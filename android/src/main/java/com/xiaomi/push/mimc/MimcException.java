/*
 * Checked exception that carries a message or cause together with one of the negative ERR_* codes.
 * Its constructors are package-private, so only SDK code creates it, and callers read the code
 * with getErrorCode.
 */
package com.xiaomi.push.mimc;

/**
 * MIMC异常，提供了一个表示具体错误的的错误码。
 */

public class MimcException extends Exception {
    public static final int ERR_NOT_INITIALIZED = -1;
    public static final int ERR_USER_NOT_LOGIN = -2;
    public static final int ERR_SIZE_EXCEED_LIMIT = -3;

    private int ErrorCode;

    MimcException(int code, String message) {
        super(message);
        this.ErrorCode = code;
    }

    MimcException(int code, Throwable e) {
        super(e);
        this.ErrorCode = code;

    }

    MimcException(int code, String message, Throwable e) {
        super(message, e);
        this.ErrorCode = code;
    }

    /**
     * 获取异常码。
     *
     * @return 异常码
     */
    public int getErrorCode() {
        return ErrorCode;
    }
}
