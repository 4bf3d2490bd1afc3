/*
 * Declares a broadcast receiver whose onReceive returns at once, so delivering an intent to it
 * changes no state and starts no work.
 */
package top.norbetia.ptdx.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by MainActivity for Intent.ACTION_CLOSE_SYSTEM_DIALOGS (home or recent-apps key).
 * Nothing in the app reads a result from it, so it only receives the broadcast.
 */
public class InnerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
