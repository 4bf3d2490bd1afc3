/*
 * Singleton wrapper around android.util.Log at debug level. init sets the tag once; show passes
 * its message through String.valueOf, so null prints as the text "null" instead of failing.
 */
package top.norbetia.ptdx.help;

import android.util.Log;

/**
 * 日志，记得在初始化的时候注册
 */
public class LoggerHelp {

    private static volatile LoggerHelp instance = null;

    private String tag;

    public static LoggerHelp get() {
        if (instance == null) {
            //同步锁
            synchronized (LoggerHelp.class) {
                if (instance == null) {
                    instance = new LoggerHelp();
                }
            }
        }
        return instance;
    }

    public void init(String tag) {
        this.tag = tag;
    }

    public void show(String msg) {
        Log.d(tag, String.valueOf(msg));
    }

}
