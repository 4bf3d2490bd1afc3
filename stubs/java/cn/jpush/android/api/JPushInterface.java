// Stand-in for the JPush SDK's cn.jpush.android.api.JPushInterface: one registration id per install
// and pushes to it broadcast to the app as JPush does. sendCustomMessage / sendNotification are
// stand-in-only: the server stand-in calls them to push to a registration id.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class JPushInterface {

    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    private static final String PREFS = "jpush_standin";
    private static final String KEY_ID = "registration_id";

    private static Context context;

    public static synchronized void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        getRegistrationID(context);
    }

    /** Made once per install and kept in the app's own preferences. */
    public static synchronized String getRegistrationID(Context ctx) {
        // Here the id is a random 20-character string made on the device; JPush gets it from its
        // server when registration succeeds, and it can be empty until then.
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }

    /** Stand-in only: a custom message to this registration id (MESSAGE_RECEIVED with EXTRA_MESSAGE, EXTRA_EXTRA). */
    public static void sendCustomMessage(String registrationId, String message, String extrasJson) {
        broadcast(registrationId, new Intent(ACTION_MESSAGE_RECEIVED)
                .putExtra(EXTRA_MESSAGE, message).putExtra(EXTRA_EXTRA, extrasJson));
    }

    /** Stand-in only: a notification to this registration id (NOTIFICATION_RECEIVED with EXTRA_ALERT, EXTRA_EXTRA). */
    public static void sendNotification(String registrationId, String alert, String extrasJson) {
        broadcast(registrationId, new Intent(ACTION_NOTIFICATION_RECEIVED)
                .putExtra(EXTRA_ALERT, alert).putExtra(EXTRA_EXTRA, extrasJson));
    }

    /** Delivered only when the id is this install's (after init), to the app's own receivers, on the main thread. */
    private static void broadcast(String registrationId, final Intent intent) {
        final Context ctx;
        synchronized (JPushInterface.class) {
            ctx = context;
        }
        if (ctx == null || registrationId == null || !registrationId.equals(getRegistrationID(ctx))) {
            return;
        }
        intent.setPackage(ctx.getPackageName());
        new Handler(Looper.getMainLooper()).post(() -> ctx.sendBroadcast(intent));
    }
}
