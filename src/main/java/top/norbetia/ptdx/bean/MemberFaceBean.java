/*
 * Holds one face item for a member, decoded by Gson from JSON, together with a check flag. The
 * String fields map to snake_case keys and start as empty text. Getters and setters only read and
 * write fields, and the class is Serializable.
 */
package top.norbetia.ptdx.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MemberFaceBean implements Serializable {

    private boolean check = false;
    @SerializedName("face_id")
    private String faceId = "";
    @SerializedName("member_mobile")
    private String memberMobile = "";
    @SerializedName("face_name")
    private String faceName = "";
    @SerializedName("add_time")
    private String addTime = "";
    /**
     * faceUrl is stored as the raw string from the JSON. Nothing here validates it or resolves it
     * against a base address.
     */
    @SerializedName("face_url")
    private String faceUrl = "";
    @SerializedName("add_time_stamp")
    private String addTimeStamp = "";
    @SerializedName("add_time_handler")
    private String addTimeHandler = "";

    public String getFaceId() {
        return faceId;
    }

    public void setFaceId(String faceId) {
        this.faceId = faceId;
    }

    public String getMemberMobile() {
        return memberMobile;
    }

    public void setMemberMobile(String memberMobile) {
        this.memberMobile = memberMobile;
    }

    public String getFaceName() {
        return faceName;
    }

    public void setFaceName(String faceName) {
        this.faceName = faceName;
    }

    public String getAddTime() {
        return addTime;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public void setFaceUrl(String faceUrl) {
        this.faceUrl = faceUrl;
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

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

}
