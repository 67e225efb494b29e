/*
 * Subclass of hf whose constructor sets the inherited mJobClazz to MimcJobService.
 */
package com.xiaomi.push.mimc;

import com.xiaomi.mimc.hf;

public class MimcCoreService extends hf {
    public MimcCoreService() {
        mJobClazz = MimcJobService.class;
    }
}
