/*
 * Stores strings in SharedPreferences encrypted with AesHelp's local key and decrypts them on
 * read. init must run first; it keeps one Editor that every write reuses, and each write is
 * applied asynchronously.
 */
package top.norbetia.ptdx.help;

import android.content.SharedPreferences;

/**
 * Description : SharedPreferences配置文件，记得注册
 */
@SuppressWarnings("all")
public class SharedHelp {

    private static volatile SharedHelp instance = null;

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor sharedPreferencesEditor;

    public static SharedHelp get() {
        if (instance == null) {
            //同步锁
            synchronized (SharedHelp.class) {
                if (instance == null) {
                    instance = new SharedHelp();
                }
            }
        }
        return instance;
    }

    public void init(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
        sharedPreferencesEditor = this.sharedPreferences.edit();
    }

    public String getString(final String key) {
        // A missing key reads as "", and decrypt returns "" for that, just as it does for a value
        // it cannot decrypt.
        String value = sharedPreferences.getString(key, "");
        return AesHelp.get().decrypt(value, true);
    }

    public void putString(final String key, final String value) {
        sharedPreferencesEditor.putString(key, AesHelp.get().encrypt(value, true)).apply();
    }

    public void clear() {
        // Removes every entry in the preferences, not only the values written here.
        sharedPreferencesEditor.clear().apply();
    }

}
