/*
 * Public SDK constants: the version name and code, the STATUS_* values passed to onStatusChanged,
 * and a payload limit of 10240 bytes.
 */
package com.xiaomi.push.mimc;

public final class MimcConstant {
    public static final String VERSION_NAME = "1_0_14";
    public static final int VERSION_CODE = 100014;

    /**
     * 成功登录
     */
    public static final int STATUS_LOGIN_SUCCESS = 1;

    /**
     * 登录失败
     */
    public static final int STATUS_LOGIN_FAIL = 2;

    /**
     * 从服务端登出
     */
    public static final int STATUS_LOGOUT = 3;

    /**
     * 消息Payload最大长度
     */
    public static final int MAX_PACKET_SIZE = 10 * 1024;
}
