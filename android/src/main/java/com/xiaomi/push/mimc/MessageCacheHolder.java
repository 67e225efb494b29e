/*
 * Holds a static MessageCache, created when this holder class is first initialized.
 */
package com.xiaomi.push.mimc;

class MessageCacheHolder {
    static MessageCache instance = new MessageCache();
}
