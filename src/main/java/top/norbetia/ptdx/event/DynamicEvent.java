/*
 * Carries one flag, set once in the constructor, and exposes no getter for it.
 */
package top.norbetia.ptdx.event;

/**
 * 动态数量变化事件，订阅者从 shared_dynamic_number 读取数量。
 */
public class DynamicEvent {

    private boolean change;

    public DynamicEvent(boolean change) {
        this.change = change;
    }

}
