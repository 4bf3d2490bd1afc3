/*
 * One process-wide Otto bus, created when first needed. Screens register on it to receive events,
 * and it posts each event to every registered @Subscribe method.
 */
package top.norbetia.ptdx.base;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * 事件总线（Otto），注册、注销与发送都在主线程。
 */
public class BaseBusClient {

    /**
     * volatile makes the double-checked locking in get() hand out a fully built instance.
     */
    private static volatile BaseBusClient instance = null;

    private final Bus bus = new Bus(ThreadEnforcer.MAIN);

    public static BaseBusClient get() {
        if (instance == null) {
            //同步锁
            synchronized (BaseBusClient.class) {
                // The second check inside the lock stops two threads that both saw null from
                // creating two buses.
                if (instance == null) {
                    instance = new BaseBusClient();
                }
            }
        }
        return instance;
    }

    public void register(Object object) {
        // ThreadEnforcer.MAIN makes register, unregister and post throw when they are called off
        // the main thread.
        bus.register(object);
    }

    public void unregister(Object object) {
        bus.unregister(object);
    }

    public void post(Object event) {
        bus.post(event);
    }

}
