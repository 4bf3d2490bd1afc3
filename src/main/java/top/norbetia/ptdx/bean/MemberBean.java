/*
 * Gson model of a member profile. Every field maps a snake_case server key to a String with an
 * empty default, so an absent key yields "" rather than null. Flags and codes such as gender and
 * is_friend stay strings, and callers compare their text. Only username, nickname, gender and
 * gender name have setters, so the client can update its copy after editing them while the rest
 * stay as received.
 */
package top.norbetia.ptdx.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 会员实体类，来自 member/getData 与 friend/info
 */
public class MemberBean implements Serializable {

    @SerializedName("member_mobile")
    private String memberMobile = "";
    @SerializedName("member_username")
    private String memberUsername = "";
    @SerializedName("member_nickname")
    private String memberNickname = "";
    @SerializedName("member_password")
    private String memberPassword = "";
    /**
     * Holds the raw server value, and genderName holds its display text. The two are set
     * separately, so an edit must update both to keep them consistent.
     */
    @SerializedName("member_gender")
    private String memberGender = "";
    @SerializedName("gender_name")
    private String genderName = "";
    @SerializedName("member_sign")
    private String memberSign = "";
    @SerializedName("province_name")
    private String provinceName = "";
    @SerializedName("city_name")
    private String cityName = "";
    @SerializedName("is_friend")
    private String isFriend = "";
    @SerializedName("dynamic_image")
    private String dynamicImage = "";
    @SerializedName("friend_id")
    private String friendId = "";

    public String getMemberMobile() {
        return memberMobile;
    }

    public String getMemberUsername() {
        return memberUsername;
    }

    /**
     * Changes only this local copy; nothing here sends the value to the server.
     */
    public void setMemberUsername(String memberUsername) {
        this.memberUsername = memberUsername;
    }

    public String getMemberNickname() {
        return memberNickname;
    }

    public void setMemberNickname(String memberNickname) {
        this.memberNickname = memberNickname;
    }

    public String getMemberPassword() {
        return memberPassword;
    }

    public String getMemberGender() {
        return memberGender;
    }

    public void setMemberGender(String memberGender) {
        this.memberGender = memberGender;
    }

    public String getGenderName() {
        return genderName;
    }

    public void setGenderName(String genderName) {
        this.genderName = genderName;
    }

    public String getMemberSign() {
        return memberSign;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public String getCityName() {
        return cityName;
    }

    public String getIsFriend() {
        return isFriend;
    }

    public String getDynamicImage() {
        return dynamicImage;
    }

    public String getFriendId() {
        return friendId;
    }

}
