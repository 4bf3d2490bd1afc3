// Stand-in for the JMessage SDK's cn.jpush.im.android.api.ContactManager (IM friendships, kept in ImStore).
package cn.jpush.im.android.api;

import cn.jpush.im.api.BasicCallback;

public class ContactManager {

    /** The logged-in user asks username to be friends; the reason is not kept. */
    public static void sendInvitationRequest(String username, String appKey, String reason, BasicCallback callback) {
        // appKey is ignored here; in JMessage it names the app the target user belongs to.
        ImStore.invite(username, callback);
    }

    /** Accepts username's request: both become friends. Fails when there is no such request. */
    public static void acceptInvitation(String username, String appKey, BasicCallback callback) {
        ImStore.accept(username, callback);
    }
}
