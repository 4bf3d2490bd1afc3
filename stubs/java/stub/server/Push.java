/*
 * Stands in for the app's own server: its pushes, sent through the JPush stand-in to a member's
 * registration id (the one of their last memberLogin). Extras are the MemberLogBean JSON.
 */
package stub.server;

import cn.jpush.android.api.JPushInterface;

final class Push {

    private Push() {
    }

    /** Queues a custom message of this type; sent once the call's work is done. Nothing if the member has no device. */
    static void custom(Store.Call c, Store.Member to, String type, String from, String content, String other) {
        send(c, to.registrationId, type, from, content, other, null);
    }

    static void send(Store.Call c, String registrationId, String type, String from, String content, String other, String alert) {
        if (registrationId.isEmpty()) return;
        String extras = Store.obj("member_mobile", from, "log_content", content, "other", other).toString();
        c.after.add(() -> {
            JPushInterface.sendCustomMessage(registrationId, type, extras);
            if (alert != null) JPushInterface.sendNotification(registrationId, alert, extras);
        });
    }
}
