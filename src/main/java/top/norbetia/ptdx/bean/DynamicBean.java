/*
 * Gson model of one dynamic post and the records nested in it. Each field is bound to a snake_case
 * JSON key by SerializedName, and static nested classes describe the posting member, an optional
 * video, images, comments and likes. A forwarded post is held as another DynamicBean, and a
 * comment can hold the comment it replies to, so both trees nest as deep as the JSON does. All
 * classes implement Serializable, so a whole post, nested beans and ArrayLists included, can go
 * through Java serialization. There is no logic: each getter returns a field and each setter
 * replaces one.
 */
package top.norbetia.ptdx.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Where a default is given, fields start non-null: strings as empty text and lists as empty
 * ArrayLists. Gson creates the bean through the implicit no-argument constructor, so a key missing
 * from the JSON keeps its default. A key sent with an explicit JSON null sets an object field to
 * null.
 */
public class DynamicBean implements Serializable {

    /**
     * Only the SerializedName string ties a field to its JSON key. Renaming the Java field changes
     * nothing in the JSON, but editing the annotation value stops the old key from being read.
     */
    @SerializedName("dynamic_id")
    private String dynamicId = "";//动态编号
    @SerializedName("member_mobile")
    private String memberMobile = "";//所属会员
    @SerializedName("dynamic_content")
    private String dynamicContent = "";//内容
    @SerializedName("dynamic_address")
    private String dynamicAddress = "";//地址
    /**
     * Latitude and longitude are kept as text; nothing here checks that they parse as numbers or
     * that both are present together.
     */
    @SerializedName("dynamic_latitude")
    private String dynamicLatitude = "";//坐标
    @SerializedName("dynamic_longitude")
    private String dynamicLongitude = "";//坐标
    @SerializedName("dynamic_power")
    private String dynamicPower = "";//可见性
    @SerializedName("dynamic_from")
    private String dynamicFrom = "";//来源
    @SerializedName("add_time")
    private String addTime = "";//发布时间
    /**
     * Kept as text like the other scalars. Gson reads a JSON number under this key as its decimal
     * string, so callers must parse it themselves before comparing it or doing arithmetic with it.
     */
    @SerializedName("add_time_stamp")
    private String addTimeStamp = "";//时间戳
    /**
     * Filled from its own key and not computed here from addTime or addTimeStamp, so the three can
     * disagree if the JSON does.
     */
    @SerializedName("add_time_handler")
    private String addTimeHandler = "";//处理过的时间

    /**
     * A primitive, so a missing key or a JSON null leaves it false. Gson reads and writes the
     * field itself under is_like, so the accessor names isLike and setLike do not affect the JSON.
     */
    @SerializedName("is_like")
    private boolean isLike = false;//是否已点赞

    /**
     * Starts as null and stays null when member_data is absent, so reading the nested names needs
     * a null check first.
     */
    @SerializedName("member_data")
    private MemberDataBean memberData = null;//所属会员信息
    /**
     * Null unless video_data is present in the JSON, so a null check tells whether a video object
     * was sent.
     */
    @SerializedName("video_data")
    private VideoDataBean videoData = null;//视频数据
    /**
     * The three lists start empty rather than null, so a post without comments, images or likes
     * can be iterated with no check, unless the JSON sends null for the key.
     */
    @SerializedName("commit_data")
    private ArrayList<CommitDataBean> commitData = new ArrayList<>();//评论数据
    @SerializedName("image_data")
    private ArrayList<ImageDataBean> imageData = new ArrayList<>();//图片数据
    @SerializedName("like_data")
    private ArrayList<LikeDataBean> likeData = new ArrayList<>();//赞数据

    /**
     * Same type as the enclosing bean, so a forwarded post carries its own member, media, comment
     * and like data and may hold a further forward. It is null when forward_data is absent.
     */
    @SerializedName("forward_data")
    private DynamicBean forwardBean = null;//转发的某条动态

    /**
     * Each accessor below returns or replaces one field as is. Gson bypasses them and works on the
     * fields directly.
     */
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

    public boolean isLike() {
        return isLike;
    }

    public void setLike(boolean like) {
        isLike = like;
    }

    public MemberDataBean getMemberData() {
        return memberData;
    }

    public void setMemberData(MemberDataBean memberData) {
        this.memberData = memberData;
    }

    public VideoDataBean getVideoData() {
        return videoData;
    }

    public void setVideoData(VideoDataBean videoData) {
        this.videoData = videoData;
    }

    /**
     * Returns the stored list itself, not a copy, so adding to or removing from the result changes
     * this bean.
     */
    public ArrayList<CommitDataBean> getCommitData() {
        return commitData;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show through here. Passing
     * null replaces the empty default, and later getters then return null.
     */
    public void setCommitData(ArrayList<CommitDataBean> commitData) {
        this.commitData = commitData;
    }

    public ArrayList<ImageDataBean> getImageData() {
        return imageData;
    }

    public void setImageData(ArrayList<ImageDataBean> imageData) {
        this.imageData = imageData;
    }

    public ArrayList<LikeDataBean> getLikeData() {
        return likeData;
    }

    public void setLikeData(ArrayList<LikeDataBean> likeData) {
        this.likeData = likeData;
    }

    public DynamicBean getForwardBean() {
        return forwardBean;
    }

    public void setForwardBean(DynamicBean forwardBean) {
        this.forwardBean = forwardBean;
    }

    /**
     * Member record of the post. Its fifteen keys match LikeDataBean key for key, yet the two are
     * distinct types, so one cannot be assigned where the other is expected.
     */
    public static class MemberDataBean implements Serializable {

        /**
         * Separate from the enclosing post's member_mobile; each is read from its own key and
         * nothing here keeps them equal.
         */
        @SerializedName("member_mobile")
        private String memberMobile = "";//会员手机号
        @SerializedName("member_username")
        private String memberUsername = "";//会员用户名
        @SerializedName("member_nickname")
        private String memberNickname = "";//会员昵称
        /**
         * The raw gender value and its display form gender_name come from separate keys. Neither
         * is derived from the other, so setting one leaves the other unchanged. The province,
         * city, area and state pairs work the same way.
         */
        @SerializedName("member_gender")
        private String memberGender = "";//会员性别
        @SerializedName("member_sign")
        private String memberSign = "";//会员签名
        @SerializedName("province_id")
        private String provinceId = "";//所在省份
        @SerializedName("city_id")
        private String cityId = "";//所在城市
        @SerializedName("area_id")
        private String areaId = "";//所在地区
        @SerializedName("member_state")
        private String memberState = "";//会员状态
        @SerializedName("state_reason")
        private String stateReason = "";//会员状态原因

        @SerializedName("province_name")
        private String provinceName = "";//省份名称
        @SerializedName("city_name")
        private String cityName = "";//城市名称
        @SerializedName("area_name")
        private String areaName = "";//地区名称
        @SerializedName("gender_name")
        private String genderName = "";//性别名称
        @SerializedName("state_name")
        private String stateName = "";//状态名称

        /**
         * Each accessor below reads or replaces one field with no validation, trimming or null
         * handling.
         */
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

    /**
     * Video attached to a post, present only when video_data is in the JSON. Besides a thumbnail
     * name, it carries separate image_url and video_url keys.
     */
    public static class VideoDataBean implements Serializable {

        @SerializedName("video_id")
        private String videoId = "";//视频编号
        @SerializedName("dynamic_id")
        private String dynamicId = "";//所属动态
        @SerializedName("member_mobile")
        private String memberMobile = "";//所属会员
        @SerializedName("video_image")
        private String videoImage = "";//视频缩略图
        @SerializedName("video_name")
        private String videoName = "";//视频名称
        /**
         * Unlike the other String fields in this file, it has no initializer, so it is null rather
         * than empty when video_length is absent.
         */
        @SerializedName("video_length")
        private String videoLength;//视频长度
        @SerializedName("add_time")
        private String addTime = "";//更新时间
        /**
         * Both addresses are taken verbatim from the JSON; this class does not join them with any
         * base address or check their format.
         */
        @SerializedName("image_url")
        private String imageUrl = "";
        @SerializedName("video_url")
        private String videoUrl = "";

        public String getVideoId() {
            return videoId;
        }

        public void setVideoId(String videoId) {
            this.videoId = videoId;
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

        public String getVideoImage() {
            return videoImage;
        }

        public void setVideoImage(String videoImage) {
            this.videoImage = videoImage;
        }

        public String getVideoName() {
            return videoName;
        }

        public void setVideoName(String videoName) {
            this.videoName = videoName;
        }

        /**
         * May return null, since the field has no default.
         */
        public String getVideoLength() {
            return videoLength;
        }

        public void setVideoLength(String videoLength) {
            this.videoLength = videoLength;
        }

        public String getAddTime() {
            return addTime;
        }

        public void setAddTime(String addTime) {
            this.addTime = addTime;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public void setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
        }
    }

    /**
     * One image of a post. Its add_time_stamp and add_time_handler keys share names with the
     * post's own keys but are read into this object only.
     */
    public static class ImageDataBean implements Serializable {

        @SerializedName("image_id")
        private String imageId = "";//图片编号
        @SerializedName("dynamic_id")
        private String dynamicId = "";//所属动态
        @SerializedName("member_mobile")
        private String memberMobile = "";//所属会员
        @SerializedName("image_name")
        private String imageName = "";//图片名称
        @SerializedName("add_time")
        private String addTime = "";//更新时间
        @SerializedName("image_url")
        private String imageUrl = "";
        /**
         * Text, as with the post's timestamp: a numeric JSON value under this key is stored as its
         * decimal string.
         */
        @SerializedName("add_time_stamp")
        private String addTimeStamp = "";//时间戳
        @SerializedName("add_time_handler")
        private String addTimeHandler = "";//处理过的时间

        public String getImageId() {
            return imageId;
        }

        public void setImageId(String imageId) {
            this.imageId = imageId;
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

        public String getImageName() {
            return imageName;
        }

        public void setImageName(String imageName) {
            this.imageName = imageName;
        }

        public String getAddTime() {
            return addTime;
        }

        public void setAddTime(String addTime) {
            this.addTime = addTime;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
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

    /**
     * One comment. replyData nests another CommitDataBean, so a reply chain is a linked list that
     * ends at the first level whose reply_data is absent or null.
     */
    public static class CommitDataBean implements Serializable {

        @SerializedName("commit_id")
        private String commitId = "";//评论编号
        @SerializedName("dynamic_id")
        private String dynamicId = "";//所属动态
        @SerializedName("commit_content")
        private String commitContent = "";//评论内容
        /**
         * Filled from its own key and not tied to replyData. The id may be set while replyData is
         * null, or the reverse, so code using one cannot assume the other.
         */
        @SerializedName("reply_commit_id")
        private String replyCommitId = "";//回复的评论编号
        @SerializedName("add_time")
        private String addTime = "";//添加时间
        @SerializedName("member_mobile")
        private String memberMobile = "";//所属会员
        @SerializedName("member_nickname")
        private String memberNickname = "";//会员昵称

        @SerializedName("reply_data")
        private CommitDataBean replyData = null;//回复的评论

        public String getCommitId() {
            return commitId;
        }

        public void setCommitId(String commitId) {
            this.commitId = commitId;
        }

        public String getDynamicId() {
            return dynamicId;
        }

        public void setDynamicId(String dynamicId) {
            this.dynamicId = dynamicId;
        }

        public String getCommitContent() {
            return commitContent;
        }

        public void setCommitContent(String commitContent) {
            this.commitContent = commitContent;
        }

        public String getReplyCommitId() {
            return replyCommitId;
        }

        public void setReplyCommitId(String replyCommitId) {
            this.replyCommitId = replyCommitId;
        }

        public String getAddTime() {
            return addTime;
        }

        public void setAddTime(String addTime) {
            this.addTime = addTime;
        }

        public String getMemberMobile() {
            return memberMobile;
        }

        public void setMemberMobile(String memberMobile) {
            this.memberMobile = memberMobile;
        }

        public String getMemberNickname() {
            return memberNickname;
        }

        public void setMemberNickname(String memberNickname) {
            this.memberNickname = memberNickname;
        }

        /**
         * Follow the reply chain by calling this on each result until it returns null.
         */
        public CommitDataBean getReplyData() {
            return replyData;
        }

        public void setReplyData(CommitDataBean replyData) {
            this.replyData = replyData;
        }
    }

    /**
     * One member who liked the post. It has the same fields and keys as MemberDataBean, so
     * changing the shared keys means editing both classes.
     */
    public static class LikeDataBean implements Serializable {

        @SerializedName("member_mobile")
        private String memberMobile = "";//会员手机号
        @SerializedName("member_username")
        private String memberUsername = "";//会员用户名
        @SerializedName("member_nickname")
        private String memberNickname = "";//会员昵称
        @SerializedName("member_gender")
        private String memberGender = "";//会员性别
        @SerializedName("member_sign")
        private String memberSign = "";//会员签名
        /**
         * The id and name pairs here are read from separate keys, as in MemberDataBean.
         */
        @SerializedName("province_id")
        private String provinceId = "";//所在省份
        @SerializedName("city_id")
        private String cityId = "";//所在城市
        @SerializedName("area_id")
        private String areaId = "";//所在地区
        @SerializedName("member_state")
        private String memberState = "";//会员状态
        @SerializedName("state_reason")
        private String stateReason = "";//会员状态原因

        @SerializedName("province_name")
        private String provinceName = "";//省份名称
        @SerializedName("city_name")
        private String cityName = "";//城市名称
        @SerializedName("area_name")
        private String areaName = "";//地区名称
        @SerializedName("gender_name")
        private String genderName = "";//性别名称
        @SerializedName("state_name")
        private String stateName = "";//状态名称

        /**
         * The accessors below mirror those of MemberDataBean one for one.
         */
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

        /**
         * Replaces the field outright, as every setter in this file does; a null argument replaces
         * the empty default.
         */
        public void setStateName(String stateName) {
            this.stateName = stateName;
        }
    }

}
