package com.xiaomi.push.mimc;

/**
 * 用来获取MIMC服务端token。此接口需由开发者根据自身的业务来完成实现。
 */
public interface MIMCTokenFetcher {
    /**
     * 向开发者应用服务器请求获取MIMC token。
     *
     * @return MIMC token，不能为空
     */
    String fetchToken();
}
