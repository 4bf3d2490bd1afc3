// Stand-in for the JMRtc SDK's cn.jiguang.jmrtc.api.JMRtcSession (one call).
package cn.jiguang.jmrtc.api;

import java.util.List;

import cn.jpush.im.android.api.model.UserInfo;

/** One call: its media type and the users on the other side (those called, or the caller of a call coming in). */
public class JMRtcSession {

    private final JMSignalingMessage.MediaType mediaType;
    private final List<UserInfo> members;

    JMRtcSession(JMSignalingMessage.MediaType mediaType, List<UserInfo> members) {
        this.mediaType = mediaType;
        this.members = members;
    }

    List<UserInfo> members() {
        return members;
    }
}
