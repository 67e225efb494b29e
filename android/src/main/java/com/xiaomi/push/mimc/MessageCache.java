/*
 * Keeps at most 500 entries, each mapping a sender key "account@appId" to the sender UUID that
 * PacketUtils records. When the cache is full, the least recently used entry is dropped.
 */
package com.xiaomi.push.mimc;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.LruCache;

final class MessageCache {
    private LruCache<String, Long> cache = new LruCache<String, Long>(500);

    static MessageCache getInstance() {
        return MessageCacheHolder.instance;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    MessageCache() {
    }


    /**
     * Below API level HONEYCOMB_MR1 nothing is stored and null is returned. Otherwise it returns
     * the value the key held before, or null.
     */
    static Long putSequence(String key, long num) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return getInstance().cache.put(key, num);
        } else {
            return null;
        }
    }

    static Long getSequence(String key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return getInstance().cache.get(key);
        } else {
            return null;
        }
    }

}
