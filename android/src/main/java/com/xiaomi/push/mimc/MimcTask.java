/*
 * Unit of work that runs on MimcService's executor. If task is set, it runs directly; otherwise
 * MimcManager.dispatchTask handles it using type and argument.
 */
package com.xiaomi.push.mimc;

final class MimcTask implements Runnable {

    int type;
    Object argument;
    Runnable task;

    void enqueue() {
        MimcService.enqueueTask(this);
    }

    @Override
    public void run() {
        if (task != null) {
            task.run();
        } else {
            MimcManager.getInstance().dispatchTask(this);
        }
    }

    MimcTask(int type, Object argument) {
        this.type = type;
        this.argument = argument;
    }

}
