/*
 * Wraps one Intent that MimcService received, so its executor thread can pass the Intent to
 * MimcManager.handleIntent.
 */
package com.xiaomi.push.mimc;

import android.content.Intent;

class IntentTask implements Runnable {

    final Intent intent;
    final MimcService service;

    IntentTask(MimcService service, Intent intent) {
        this.service = service;
        this.intent = intent;
    }

    @Override
    public void run() {
        MimcManager.getInstance().handleIntent(intent);
    }
}
