/*
 * Receives JPush broadcasts and turns them into app updates. Alerts whose text contains the 动态
 * keyword bump a stored unread count and post a DynamicEvent, and tapping such a notification also
 * opens NotifyActivity. Custom messages carry a type in the message field and a JSON MemberLogBean
 * in the extras. When a member is logged in and loaded, logs for that member are posted as a
 * MessageEvent, friend applications raise a local notification that opens ApplyDetailedActivity,
 * and new-dynamic messages bump the same count.
 */
package top.norbetia.ptdx.base;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import cn.jpush.android.api.JPushInterface;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.activity.dynamic.NotifyActivity;
import top.norbetia.ptdx.activity.friend.ApplyDetailedActivity;
import top.norbetia.ptdx.bean.MemberLogBean;
import top.norbetia.ptdx.event.DynamicEvent;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.help.LoggerHelp;
import top.norbetia.ptdx.help.SharedHelp;
import top.norbetia.ptdx.util.JsonUtil;

public class BaseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String ALERT = intent.getStringExtra(JPushInterface.EXTRA_ALERT);
        String EXTRA = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
        String MESSAGE = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);
        LoggerHelp.get().show("接收到数据：alert " + ALERT);
        LoggerHelp.get().show("接收到数据：extra " + EXTRA);
        LoggerHelp.get().show("接收到数据：message " + MESSAGE);
        // Runs for every action but the opened-notification one, which counts once just below.
        if (ALERT != null && ALERT.contains("动态") && !JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            handlerDynamic();
        }
        // Notification taps return here, so the custom-message branch below never sees them.
        if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            if (ALERT != null && ALERT.contains("动态")) {
                Intent notifyIntent = new Intent(context, NotifyActivity.class);
                // A receiver context has no activity task, so NEW_TASK is required to start the
                // activity.
                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(notifyIntent);
                handlerDynamic();
            }
            return;
        }
        // Custom messages need both a type and a JSON payload to be handled.
        if (!TextUtils.isEmpty(MESSAGE) && !TextUtils.isEmpty(EXTRA)) {
            // The member null check guards the mobile comparison just below.
            if (BaseApp.get().isLogin() && BaseApp.get().getMemberBean() != null) {
                MemberLogBean bean = JsonUtil.json2Bean(EXTRA, MemberLogBean.class);
                // The event is posted only when the log's mobile matches the current member, but
                // the switch below runs either way.
                if (bean.getMemberMobile().equals(BaseApp.get().getMemberBean().getMemberMobile())) {
                    BaseBusClient.get().post(new MessageEvent(MESSAGE, bean));
                }
                // Other message types get no further handling here.
                switch (MESSAGE) {
                    case BaseConstant.MESSAGE_TYPE_FRIEND_APPLY:
                        Intent applyIntent = new Intent(context, ApplyDetailedActivity.class);
                        applyIntent.putExtra(BaseConstant.DATA_ID, bean.getOther());
                        sendNotify(context, applyIntent, "您有新的好友请求消息", bean.getLogContent());
                        break;
                    case BaseConstant.MESSAGE_TYPE_NEW_DYNAMIC:
                        handlerDynamic();
                        break;
                }
            }
        }
    }

    /**
     * chnl is used both as the channel name and as the notification title.
     */
    private void sendNotify(Context context, Intent intent, String chnl, String content) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls for the same target
        // activity share one PendingIntent, whose extras are replaced by the newest ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is fixed, so later calls reuse channel_1. Only its name can be
            // updated this way, and the importance stays as first created.
            NotificationChannel notificationChannel = new NotificationChannel("channel_1", chnl, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
            notification = new Notification.Builder(context, "channel_1")
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(bitmap).setContentTitle(chnl)
                    .setContentText(content)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .build();
        } else {
            notification = new NotificationCompat.Builder(context)
                    .setContentTitle(chnl)
                    .setContentText(content)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(bitmap)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE).build();
        }
        // The fixed id 1 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(1, notification);
    }

    /**
     * A missing or empty count is stored as "1", otherwise it is incremented, e.g. "4" becomes
     * "5". A non-numeric stored value makes parseInt throw.
     */
    private void handlerDynamic() {
        String dynamicNumber = SharedHelp.get().getString(BaseConstant.SHARED_DYNAMIC_NUMBER);
        if (TextUtils.isEmpty(dynamicNumber)) {
            dynamicNumber = "1";
        } else {
            dynamicNumber = "" + (Integer.parseInt(dynamicNumber) + 1);
        }
        SharedHelp.get().putString(BaseConstant.SHARED_DYNAMIC_NUMBER, dynamicNumber);
        // Posted only after the new count has been stored.
        BaseBusClient.get().post(new DynamicEvent(true));
    }

}
