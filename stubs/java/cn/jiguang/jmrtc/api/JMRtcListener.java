// Stand-in for the JMRtc SDK's cn.jiguang.jmrtc.api.JMRtcListener (call events; override what is needed).
package cn.jiguang.jmrtc.api;

import android.view.SurfaceView;

import cn.jpush.im.android.api.model.UserInfo;

/** Call events, on the main thread. Every method does nothing unless overridden. */
public class JMRtcListener {

    public void onCallError(int errorCode, String desc) {
    }

    public void onCallOutgoing(JMRtcSession session) {
    }

    public void onCallInviteReceived(JMRtcSession session) {
    }

    public void onCallMemberOffline(UserInfo userInfo, JMRtcClient.DisconnectReason reason) {
    }

    public void onCallDisconnected(JMRtcClient.DisconnectReason reason) {
    }

    public void onCallConnected(JMRtcSession session, SurfaceView localSurfaceView) {
    }

    public void onCallMemberJoin(UserInfo userInfo, SurfaceView remoteSurfaceView) {
    }
}
