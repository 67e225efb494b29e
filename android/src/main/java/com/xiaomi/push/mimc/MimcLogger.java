package com.xiaomi.push.mimc;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.xiaomi.mimc.FileLogWriter;
import com.xiaomi.mimc.LogWriter;
import com.xiaomi.mimc.Logger;
import com.xiaomi.mimc.TeeLogWriter;

/**
 * 日志输出接口。本地日志只在应用声明了写外部存储权限时输出。
 */
public class MimcLogger {
    public final static int INFO = 0;
    public final static int DEBUG = 1;
    public final static int WARN = 2;
    public final static int ERROR = 4;
    public final static int FATAL = 5;

    /**
     * 设置第三方自定义日志输出类，用来将mimc调试信息输出到开发者应用内。
     * 此方法不是必须调用的方法。
     *
     * @param context 上下文
     * @param l 第三方自定义日志输出类
     */
    public static void setLogger(Context context, LoggerInterface l) {
        // Replaces any earlier custom logger, and the output chain is rebuilt at once.
        logger = new LoggerAdapter(l);
        updateLogger(context);
    }

    /**
     * 开启Mimc SDK本地日志。
     *
     * @param context Android Context
     * @param enable  是否开启本地日志
     */
    public static void enableMimcLog(Context context, boolean enable) {
        // Takes effect immediately because the output chain is rebuilt. Turning this off still
        // keeps a custom logger active.
        disabled = !enable;
        updateLogger(context);
    }

    /**
     * 设置日志级别
     *
     * @param l see {@link #INFO}, {@link #DEBUG}, {@link #WARN}, {@link #ERROR}, {@link #FATAL}
     */
    public static void setLogLevel(int l) {
        Logger.setLevel(l);
    }

    public static void v(String s) {
        Logger.debug(s);
    }

    public static void w(String s) {
        Logger.warn(s);
    }

    public static void i(String s) {
        Logger.info(s);
    }

    private static boolean disabled = false;
    private static LogWriter logger = null;

    /**
     * If local logging is on and the manifest requests WRITE_EXTERNAL_STORAGE, FileLogWriter is used, chained
     * with the custom logger when one is set. Otherwise only the custom logger is used. When
     * neither applies, an empty TeeLogWriter is used.
     */
    private static void updateLogger(Context context) {
        boolean l = logger != null;
        FileLogWriter nl = new FileLogWriter(context);
        if (!disabled && hasStoragePermission(context) && l) {
            Logger.setWriter(new TeeLogWriter(logger, nl));
        } else if (!disabled && hasStoragePermission(context)) {
            Logger.setWriter(nl);
        } else if (l) {
            Logger.setWriter(logger);
        } else {
            Logger.setWriter(new TeeLogWriter(null, null));
        }
    }

    /**
     * Checks only what the manifest requests, not what the user granted. Any lookup failure counts
     * as no permission.
     */
    private static boolean hasStoragePermission(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfo.requestedPermissions;
            if (permissions != null) {
                for (String s : permissions) {
                    if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(s)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // do nothing
        }
        return false;
    }
}
