/*
 * Holds one notification record decoded by Gson from JSON. Each @SerializedName gives the
 * snake_case key that fills its camelCase field, and two nested objects carry a member record and
 * a dynamic record. The class does no parsing or checking of its own: every field is a plain
 * String with a getter and setter, so ids, states and times arrive as text and callers convert
 * them. The outer and nested types are all Serializable, so an instance travels through Java
 * serialization together with its nested objects. No serialVersionUID is declared, so the stream
 * id is computed from the class shape and changes when fields are added or removed.
 */
package top.norbetia.ptdx.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 动态通知实体类
 */
public class DynamicNotifyBean implements Serializable {

    /**
     * Gson builds the object through the implicit no-arg constructor, so these initializers run
     * first. A key absent from the JSON leaves the empty string in place, while an explicit JSON
     * null replaces it with null, so getters can still return null.
     */
    @SerializedName("notify_id")
    private String notifyId = "";
    @SerializedName("dynamic_id")
    private String dynamicId = "";
    @SerializedName("member_mobile")
    private String memberMobile = "";
    /**
     * Type and state are kept as raw text. Gson's String adapter turns a JSON number into its
     * decimal text, so a type sent as 2 reads back as "2" and must be compared as a string or
     * parsed first.
     */
    @SerializedName("notify_type")
    private String notifyType = "";
    @SerializedName("notify_content")
    private String notifyContent = "";
    @SerializedName("notify_state")
    private String notifyState = "";
    /**
     * The three add-time values come from separate keys and are stored independently. Each holds
     * whatever text was sent for its own key, and nothing here derives one from another or keeps
     * them consistent.
     */
    @SerializedName("add_time")
    private String addTime = "";
    @SerializedName("add_time_stamp")
    private String addTimeStamp = "";
    @SerializedName("add_time_handler")
    private String addTimeHandler = "";
    /**
     * Unlike the String fields, these start as null rather than as empty objects. A response
     * without member_data or dynamic_data leaves them null, so callers must check before reading
     * through them.
     */
    @SerializedName("member_data")
    private MemberDataBean memberData = null;
    @SerializedName("dynamic_data")
    private DynamicDataBean dynamicData = null;

    public String getNotifyId() {
        return notifyId;
    }

    /**
     * This setter, like every other setter in the file, stores the argument as given, with no null
     * check, trimming or validation. Passing null replaces the empty-string default.
     */
    public void setNotifyId(String notifyId) {
        this.notifyId = notifyId;
    }

    public String getDynamicId() {
        return dynamicId;
    }

    public void setDynamicId(String dynamicId) {
        this.dynamicId = dynamicId;
    }

    public String getMemberMobile() {
        return memberMobile;
    }

    public void setMemberMobile(String memberMobile) {
        this.memberMobile = memberMobile;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getNotifyContent() {
        return notifyContent;
    }

    public void setNotifyContent(String notifyContent) {
        this.notifyContent = notifyContent;
    }

    public String getNotifyState() {
        return notifyState;
    }

    public void setNotifyState(String notifyState) {
        this.notifyState = notifyState;
    }

    public String getAddTime() {
        return addTime;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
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

    public MemberDataBean getMemberData() {
        return memberData;
    }

    public void setMemberData(MemberDataBean memberData) {
        this.memberData = memberData;
    }

    public DynamicDataBean getDynamicData() {
        return dynamicData;
    }

    public void setDynamicData(DynamicDataBean dynamicData) {
        this.dynamicData = dynamicData;
    }

    /**
     * Nested record decoded from the dynamic_data object. Its dynamic_id and member_mobile are
     * read from their own keys inside that object, separately from the outer keys of the same
     * name, so the two copies can differ and nothing here compares them.
     */
    public static class DynamicDataBean implements Serializable {

        @SerializedName("dynamic_id")
        private String dynamicId = "";
        @SerializedName("member_mobile")
        private String memberMobile = "";
        @SerializedName("dynamic_content")
        private String dynamicContent = "";
        @SerializedName("dynamic_address")
        private String dynamicAddress = "";
        /**
         * Latitude and longitude stay as text and need Double.parseDouble before any arithmetic.
         * When the key was missing the value is the empty string, which that call rejects with a
         * NumberFormatException, so check for it first.
         */
        @SerializedName("dynamic_latitude")
        private String dynamicLatitude = "";
        @SerializedName("dynamic_longitude")
        private String dynamicLongitude = "";
        @SerializedName("dynamic_power")
        private String dynamicPower = "";
        @SerializedName("dynamic_from")
        private String dynamicFrom = "";
        /**
         * This addTime belongs to the dynamic and is independent of the outer addTime, which is
         * read from the notification's own add_time key.
         */
        @SerializedName("add_time")
        private String addTime = "";

        public String getDynamicId() {
            return dynamicId;
        }

        public void setDynamicId(String dynamicId) {
            this.dynamicId = dynamicId;
        }

        public String getMemberMobile() {
            return memberMobile;
        }

        public void setMemberMobile(String memberMobile) {
            this.memberMobile = memberMobile;
        }

        public String getDynamicContent() {
            return dynamicContent;
        }

        public void setDynamicContent(String dynamicContent) {
            this.dynamicContent = dynamicContent;
        }

        public String getDynamicAddress() {
            return dynamicAddress;
        }

        public void setDynamicAddress(String dynamicAddress) {
            this.dynamicAddress = dynamicAddress;
        }

        public String getDynamicLatitude() {
            return dynamicLatitude;
        }

        public void setDynamicLatitude(String dynamicLatitude) {
            this.dynamicLatitude = dynamicLatitude;
        }

        public String getDynamicLongitude() {
            return dynamicLongitude;
        }

        public void setDynamicLongitude(String dynamicLongitude) {
            this.dynamicLongitude = dynamicLongitude;
        }

        public String getDynamicPower() {
            return dynamicPower;
        }

        public void setDynamicPower(String dynamicPower) {
            this.dynamicPower = dynamicPower;
        }

        public String getDynamicFrom() {
            return dynamicFrom;
        }

        public void setDynamicFrom(String dynamicFrom) {
            this.dynamicFrom = dynamicFrom;
        }

        public String getAddTime() {
            return addTime;
        }

        public void setAddTime(String addTime) {
            this.addTime = addTime;
        }

    }

    /**
     * Nested member record decoded from member_data. It is a separate type from
     * FriendNewBean.MemberDataBean even though both declare the same keys, so an instance of one
     * cannot be assigned where the other is expected.
     */
    public static class MemberDataBean implements Serializable {

        @SerializedName("member_mobile")
        private String memberMobile = "";
        @SerializedName("member_username")
        private String memberUsername = "";
        @SerializedName("member_nickname")
        private String memberNickname = "";
        @SerializedName("member_gender")
        private String memberGender = "";
        @SerializedName("member_sign")
        private String memberSign = "";
        /**
         * The id fields and the matching name fields (province_name, city_name, area_name) are
         * read from separate keys. Nothing here derives a name from an id, so changing an id
         * through its setter leaves the name as it was.
         */
        @SerializedName("province_id")
        private String provinceId = "";
        @SerializedName("city_id")
        private String cityId = "";
        @SerializedName("area_id")
        private String areaId = "";
        /**
         * member_state and member_gender are paired the same way with state_name and gender_name,
         * each read separately. state_reason is likewise stored exactly as sent.
         */
        @SerializedName("member_state")
        private String memberState = "";
        @SerializedName("state_reason")
        private String stateReason = "";
        @SerializedName("province_name")
        private String provinceName = "";
        @SerializedName("city_name")
        private String cityName = "";
        @SerializedName("area_name")
        private String areaName = "";
        @SerializedName("gender_name")
        private String genderName = "";
        @SerializedName("state_name")
        private String stateName = "";

        public String getMemberMobile() {
            return memberMobile;
        }

        public void setMemberMobile(String memberMobile) {
            this.memberMobile = memberMobile;
        }

        public String getMemberUsername() {
            return memberUsername;
        }

        public void setMemberUsername(String memberUsername) {
            this.memberUsername = memberUsername;
        }

        public String getMemberNickname() {
            return memberNickname;
        }

        public void setMemberNickname(String memberNickname) {
            this.memberNickname = memberNickname;
        }

        public String getMemberGender() {
            return memberGender;
        }

        public void setMemberGender(String memberGender) {
            this.memberGender = memberGender;
        }

        public String getMemberSign() {
            return memberSign;
        }

        public void setMemberSign(String memberSign) {
            this.memberSign = memberSign;
        }

        public String getProvinceId() {
            return provinceId;
        }

        public void setProvinceId(String provinceId) {
            this.provinceId = provinceId;
        }

        public String getCityId() {
            return cityId;
        }

        public void setCityId(String cityId) {
            this.cityId = cityId;
        }

        public String getAreaId() {
            return areaId;
        }

        public void setAreaId(String areaId) {
            this.areaId = areaId;
        }

        public String getMemberState() {
            return memberState;
        }

        public void setMemberState(String memberState) {
            this.memberState = memberState;
        }

        public String getStateReason() {
            return stateReason;
        }

        public void setStateReason(String stateReason) {
            this.stateReason = stateReason;
        }

        public String getProvinceName() {
            return provinceName;
        }

        public void setProvinceName(String provinceName) {
            this.provinceName = provinceName;
        }

        public String getCityName() {
            return cityName;
        }

        public void setCityName(String cityName) {
            this.cityName = cityName;
        }

        public String getAreaName() {
            return areaName;
        }

        public void setAreaName(String areaName) {
            this.areaName = areaName;
        }

        public String getGenderName() {
            return genderName;
        }

        public void setGenderName(String genderName) {
            this.genderName = genderName;
        }

        public String getStateName() {
            return stateName;
        }

        public void setStateName(String stateName) {
            this.stateName = stateName;
        }

    }

}
