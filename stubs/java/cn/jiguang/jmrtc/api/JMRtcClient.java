// Stand-in for the JMRtc SDK's cn.jiguang.jmrtc.api.JMRtcClient: a plain call service on top of the
// IM stand-in (ImStore). There is no media: the views handed out are empty SurfaceViews.
package cn.jiguang.jmrtc.api;

import android.content.Context;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import cn.jpush.im.android.api.ImStore;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

/**
 * call() reaches only users that are online (ImStore.isOnline: logged in on this device, or set by
 * ImStore.setOnline); to others it answers 7100002. A call that is answered drives the listener:
 * onCallOutgoing, onCallConnected (local view), onCallMemberJoin (each callee with its view);
 * hangup(callback) ends it with onCallDisconnected(hangup).
 */
public class JMRtcClient {

    public static final int ERR_CALLEE_OFFLINE = 7100002;

    public enum DisconnectReason {
        hangup
    }

    private static final JMRtcClient INSTANCE = new JMRtcClient();

    private JMRtcListener listener;
    private JMRtcSession session;

    public static JMRtcClient getInstance() {
        return INSTANCE;
    }

    /** The latest listener given gets the call events. */
    public synchronized void initEngine(JMRtcListener listener) {
        this.listener = listener;
    }

    public void call(final List<UserInfo> users, final JMSignalingMessage.MediaType mediaType, final BasicCallback callback) {
        if (ImStore.me(callback) == null) {
            return;
        }
        if (users == null || users.isEmpty() || users.contains(null)) {
            ImStore.done(callback, ImStore.ERR_NO_USER, "no one to call");
            return;
        }
        for (UserInfo user : users) {
            if (!ImStore.isOnline(user.getUserName())) {
                ImStore.done(callback, ERR_CALLEE_OFFLINE, "对方不在线");
                return;
            }
        }
        final JMRtcSession s;
        synchronized (this) {
            if (session != null) {
                ImStore.done(callback, ImStore.ERR_NOT_ALLOWED, "already in a call");
                return;
            }
            s = session = new JMRtcSession(mediaType, new ArrayList<>(users));
        }
        ImStore.done(callback, 0, "Success");
        ImStore.post(() -> {
            JMRtcListener l = listener();
            if (l == null || session != s) {
                return;
            }
            Context ctx = ImStore.context();
            l.onCallOutgoing(s);
            l.onCallConnected(s, ctx == null ? null : new SurfaceView(ctx));
            for (UserInfo user : s.members()) {
                l.onCallMemberJoin(user, ctx == null ? null : new SurfaceView(ctx));
            }
        });
    }

    /** Ends the current call (callback may be null; an error when there is none). */
    public void hangup(BasicCallback callback) {
        synchronized (this) {
            if (session == null) {
                ImStore.done(callback, ImStore.ERR_NOT_ALLOWED, "no call");
                return;
            }
            session = null;
        }
        ImStore.done(callback, 0, "Success");
        ImStore.post(() -> {
            JMRtcListener l = listener();
            if (l != null) {
                l.onCallDisconnected(DisconnectReason.hangup);
            }
        });
    }

    private synchronized JMRtcListener listener() {
        return listener;
    }
}
