/*
 * Gson model of the log record carried with a push message: the member's mobile, the log text and
 * the extra other field, each "" when its key is absent.
 */
package top.norbetia.ptdx.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 推送消息附带的日志实体类
 */
public class MemberLogBean implements Serializable {

    @SerializedName("member_mobile")
    private String memberMobile = "";
    @SerializedName("log_content")
    private String logContent = "";
    @SerializedName("other")
    private String other = "";

    public String getMemberMobile() {
        return memberMobile;
    }

    public String getLogContent() {
        return logContent;
    }

    public String getOther() {
        return other;
    }

}
