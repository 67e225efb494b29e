/*
 * Holds a static MimcManager that is created when this holder class is initialized.
 */
package com.xiaomi.push.mimc;

class ManagerHolder {
    static MimcManager instance = new MimcManager();
}
