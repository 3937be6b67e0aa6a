/*
 * Subclasses must call onTaskEnd when done so the dispatcher advances.
 */
package com.fenvitix.dmm.task;

public abstract class DmmSerialTask {

    public abstract void doTask();

    public void onTaskEnd(){
        DmmTaskDispatcher.getInstance().dispatchNext();
    }
}
