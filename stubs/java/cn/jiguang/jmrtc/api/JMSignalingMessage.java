// Stand-in for the JMRtc SDK's cn.jiguang.jmrtc.api.JMSignalingMessage (holds the call media types).
package cn.jiguang.jmrtc.api;

public class JMSignalingMessage {

    public enum MediaType {
        AUDIO, VIDEO
    }
}
