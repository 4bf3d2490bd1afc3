// Stand-in for the JMRtc SDK's cn.jiguang.jmrtc.api.JMRtcClient: a plain call service on top of the
// IM stand-in (ImStore). There is no media: the views handed out are empty SurfaceViews.
package cn.jiguang.jmrtc.api;

import android.content.Context;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.jpush.im.android.api.ImStore;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

/**
 * call() reaches only users that are online (ImStore.isOnline: logged in on this device, or set by
 * ImStore.setOnline); to others it answers 7100002. A call the user logged in here places is answered
 * at once and drives the listener: onCallOutgoing, onCallConnected (local view), onCallMemberJoin (each
 * callee with its view). A call another user places to this device's user (inside ImStore.asUser)
 * rings: onCallInviteReceived, and waits until accept(callback) connects it the same way (the caller
 * joins). hangup(callback), from either side, ends the call with onCallDisconnected(hangup); before
 * it is answered that refuses it.
 */
public class JMRtcClient {

    public static final int ERR_CALLEE_OFFLINE = 7100002;

    public enum DisconnectReason {
        hangup
    }

    private static final JMRtcClient INSTANCE = new JMRtcClient();

    private JMRtcListener listener;
    private JMRtcSession session;
    /** The session is a call to this device's user not answered yet. */
    private boolean ringing;

    public static JMRtcClient getInstance() {
        return INSTANCE;
    }

    /** The latest listener given gets the call events. */
    public synchronized void initEngine(JMRtcListener listener) {
        this.listener = listener;
    }

    public void call(final List<UserInfo> users, final JMSignalingMessage.MediaType mediaType, final BasicCallback callback) {
        final String me = ImStore.me(callback);
        if (me == null) {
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
        final boolean incoming = !me.equals(ImStore.loggedIn());
        final JMRtcSession s;
        synchronized (this) {
            if (session != null) {
                ImStore.done(callback, ImStore.ERR_NOT_ALLOWED, "already in a call");
                return;
            }
            ringing = incoming;
            // Seen from this device, the other side of a call coming in is its caller.
            s = session = new JMRtcSession(mediaType, incoming ? Collections.singletonList(ImStore.user(me)) : new ArrayList<>(users));
        }
        ImStore.done(callback, 0, "Success");
        ImStore.post(() -> {
            JMRtcListener l = listener();
            if (l == null || session != s) {
                return;
            }
            if (incoming) {
                l.onCallInviteReceived(s);
                return;
            }
            l.onCallOutgoing(s);
            connect(l, s);
        });
    }

    /** Answers the call ringing on this device. */
    public void accept(BasicCallback callback) {
        final JMRtcSession s;
        synchronized (this) {
            if (session == null || !ringing) {
                ImStore.done(callback, ImStore.ERR_NOT_ALLOWED, "no call to answer");
                return;
            }
            ringing = false;
            s = session;
        }
        ImStore.done(callback, 0, "Success");
        ImStore.post(() -> {
            JMRtcListener l = listener();
            if (l != null && session == s) {
                connect(l, s);
            }
        });
    }

    /** Ends the current call, from either side (callback may be null; an error when there is none). */
    public void hangup(BasicCallback callback) {
        // Declining a ringing call also goes through hangup here; JMRtc has a separate refuse call
        // for that.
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

    private static void connect(JMRtcListener l, JMRtcSession s) {
        Context ctx = ImStore.context();
        l.onCallConnected(s, ctx == null ? null : new SurfaceView(ctx));
        for (UserInfo user : s.members()) {
            l.onCallMemberJoin(user, ctx == null ? null : new SurfaceView(ctx));
        }
    }

    private synchronized JMRtcListener listener() {
        return listener;
    }
}
