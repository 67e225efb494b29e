package com.xiaomi.push.mimc;

/**
 * 第三方日志回调接口，用来将mimc调试信息输出到开发者应用内
 * 设置mimc日志输出相关的接口参见{@link MimcLogger}
 */
public interface LoggerInterface {
    /**
     * 设置 Log Tag
     * @param tag Log tag
     */
    void setTag(String tag);

    /**
     * 打印Log
     * @param log 待打印的内容
     */
    void log(String log);

    /**
     * 打印异常
     * @param log 待打印的内容
     * @param t 异常
     */
    void log(String log, Throwable t);
}
