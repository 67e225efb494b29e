package com.xiaomi.push.mimc;

import android.content.Context;

/**
 * 本类为MIMC client SDK入口类。
 */
public final class MimcClient {

    /**
     * 初始化MIMC SDK。
     *
     * @param context Android Context
     */
    public static void initialize(Context context) {
        // Keeps the application context, so this static field never holds on to a short-lived
        // Activity.
        MimcClient.context = context.getApplicationContext();
    }

    static Context context;
}
