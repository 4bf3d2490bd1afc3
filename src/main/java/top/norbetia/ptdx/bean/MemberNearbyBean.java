/*
 * Gson model of one row from the nearby search; it has no setters, so it is read-only after
 * parsing. distance arrives as a string and is kept unparsed, so any unit or formatting is left to
 * whoever displays it. Missing keys leave empty strings.
 */
package top.norbetia.ptdx.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 附近的人实体类
 */
public class MemberNearbyBean implements Serializable {

    @SerializedName("member_mobile")
    private String memberMobile = "";
    @SerializedName("member_nickname")
    private String memberNickname = "";
    @SerializedName("member_sign")
    private String memberSign = "";
    @SerializedName("member_gender")
    private String memberGender = "";
    @SerializedName("distance")
    private String distance = "";

    public String getMemberMobile() {
        return memberMobile;
    }

    public String getMemberNickname() {
        return memberNickname;
    }

    public String getMemberSign() {
        return memberSign;
    }

    public String getMemberGender() {
        return memberGender;
    }

    public String getDistance() {
        return distance;
    }

}
