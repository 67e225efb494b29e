package com.xiaomi.push.mimc;

import com.xiaomi.mimc.hc;

/*
 * MimcCoreService使用的Job服务。
 */
public class MimcJobService extends hc {

}
