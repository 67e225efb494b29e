package com.xiaomi.push.mimc;

/**
 * MIMC在线客户端状态监听接口。客户端状态更新以后，MIMC将会异步回调开发者注册的监听。<br>
 */
public interface MimcOnlineStatusListener {
    /**
     *  当MIMC SDK连接状态变化时，会调用此方法。
     *
     *
     * @param status 当前状态，见{@link MimcConstant}中的STATUS_*常量
     * @param errType 错误类型
     * @param errReason 连接失败详细描述，用于错误分析和定位
     */
    void onStatusChanged(int status, int errType, String errReason);
}
