/*
 * Holds one favorite record decoded by Gson from JSON: an id, the owner mobile, a type and its
 * name, the content, and add-time values. Every field is a String that defaults to empty text,
 * getters and setters only store and return values, and the class is Serializable.
 */
package top.norbetia.ptdx.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 我的收藏实体类
 */
public class MemberFavoriteBean implements Serializable {

    @SerializedName("favorite_id")
    private String favoriteId = "";
    @SerializedName("member_mobile")
    private String memberMobile = "";
    /**
     * favoriteType and typeName are read from separate keys. Setting the type does not refresh the
     * name, so both must be changed together when a record is edited by hand.
     */
    @SerializedName("favorite_type")
    private String favoriteType = "";
    /**
     * favoriteContent is a single String. If favorite_content holds a JSON object or array, Gson's
     * String adapter fails with a JsonSyntaxException instead of storing it.
     */
    @SerializedName("favorite_content")
    private String favoriteContent = "";
    @SerializedName("add_time")
    private String addTime = "";
    @SerializedName("type_name")
    private String typeName = "";
    @SerializedName("add_time_stamp")
    private String addTimeStamp = "";
    /**
     * addTimeStamp and addTimeHandler each hold the text sent for their own key. They are not
     * computed from addTime.
     */
    @SerializedName("add_time_handler")
    private String addTimeHandler = "";

    public String getFavoriteId() {
        return favoriteId;
    }

    public void setFavoriteId(String favoriteId) {
        this.favoriteId = favoriteId;
    }

    public String getMemberMobile() {
        return memberMobile;
    }

    public void setMemberMobile(String memberMobile) {
        this.memberMobile = memberMobile;
    }

    public String getFavoriteType() {
        return favoriteType;
    }

    public void setFavoriteType(String favoriteType) {
        this.favoriteType = favoriteType;
    }

    public String getFavoriteContent() {
        return favoriteContent;
    }

    public void setFavoriteContent(String favoriteContent) {
        this.favoriteContent = favoriteContent;
    }

    public String getAddTime() {
        return addTime;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getAddTimeStamp() {
        return addTimeStamp;
    }

    public void setAddTimeStamp(String addTimeStamp) {
        this.addTimeStamp = addTimeStamp;
    }

    public String getAddTimeHandler() {
        return addTimeHandler;
    }

    public void setAddTimeHandler(String addTimeHandler) {
        this.addTimeHandler = addTimeHandler;
    }

}
