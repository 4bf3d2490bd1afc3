/*
 * Stands in for the app's own server (which this repository lacks): its data, kept in memory.
 * One instance, guarded by AppServer (every call runs under its lock).
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

final class Store {

    /** A failed call: its message goes back as the envelope's "error". */
    static final class Fail extends RuntimeException {
        Fail(String message) {
            super(message);
        }
    }

    /** One request: method name, decrypted fields, uploaded files, the caller (null for base/*). */
    static final class Call {
        String method;
        Map<String, String> fields = new HashMap<>();
        Map<String, Upload> files = new HashMap<>();
        Member me;
        /** Calls to the IM and push stand-ins, run after the store's lock is released. */
        List<Runnable> after = new ArrayList<>();

        String p(String key) {
            String value = fields.get(key);
            return value == null ? "" : value;
        }

        Upload file(String key) {
            Upload upload = files.get(key);
            if (upload == null) throw new Fail("请选择文件");
            return upload;
        }

        int page() {
            try {
                return Math.max(1, Integer.parseInt(p("page")));
            } catch (NumberFormatException e) {
                return 1;
            }
        }
    }

    static final class Upload {
        String name;
        byte[] bytes;
    }

    static final class Member {
        String mobile, username = "", nickname, password, imPassword, gender = "", sign = "";
        String province = "", city = "", registrationId = "";
        Double latitude, longitude;
        long addTime = System.currentTimeMillis();
    }

    static final class Group {
        String id, owner, name, isDefault;
        int sort;
        long addTime = System.currentTimeMillis();
    }

    /** One side of a friend record: what that member chose. */
    static final class Side {
        String message = "", remark = "", groupId = "", power = "1", see = "1", read = "2", delete = "2";
    }

    /** A friend request and, once agreed, the friendship. "member" is the one who applied. */
    static final class Friend {
        String id, member, target, from, state;
        Side m = new Side(), t = new Side();
        long addTime = System.currentTimeMillis();

        boolean has(String mobile) {
            return member.equals(mobile) || target.equals(mobile);
        }

        Side side(String mobile) {
            return member.equals(mobile) ? m : t;
        }

        Side otherSide(String mobile) {
            return member.equals(mobile) ? t : m;
        }

        String other(String mobile) {
            return member.equals(mobile) ? target : member;
        }
    }

    static final class Image {
        String id, name, url;
        long addTime = System.currentTimeMillis();
    }

    static final class Video {
        String id, name, url, image = "", imageUrl = "", length;
        long addTime = System.currentTimeMillis();
    }

    static final class Dynamic {
        String id, mobile, content, address, latitude, longitude, power, from, forwardId = "";
        List<Image> images = new ArrayList<>();
        Video video;
        LinkedHashSet<String> likes = new LinkedHashSet<>();
        boolean deleted;
        long addTime = System.currentTimeMillis();
    }

    static final class Commit {
        String id, dynamicId, mobile, content, replyId;
        boolean deleted;
        long addTime = System.currentTimeMillis();
    }

    static final class Notify {
        String id, dynamicId, owner, actor, type, content, state = "2";
        long addTime = System.currentTimeMillis();
    }

    static final class Favorite {
        String id, owner, type, content;
        long addTime = System.currentTimeMillis();
    }

    static final class Face {
        String id, owner, name, url;
        long addTime = System.currentTimeMillis();
    }

    static final class Captcha {
        String code, msgId, type;
        long time = System.currentTimeMillis();
    }

    static final int PAGE = 20;

    final Map<String, Member> members = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, Captcha> captchas = new HashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<String, Friend> friends = new LinkedHashMap<>();
    final Map<String, Dynamic> dynamics = new LinkedHashMap<>();
    final Map<String, Commit> commits = new LinkedHashMap<>();
    final Map<String, Notify> notifies = new LinkedHashMap<>();
    final Map<String, Favorite> favorites = new LinkedHashMap<>();
    final Map<String, Face> faces = new LinkedHashMap<>();
    private long nextId = 0;

    String id() {
        return "" + (++nextId);
    }

    Member member(String mobile) {
        Member member = members.get(mobile);
        if (member == null) throw new Fail("用户不存在");
        return member;
    }

    /** The agreed friend record of a and b, or null. */
    Friend friendship(String a, String b) {
        for (Friend f : friends.values()) {
            if (f.state.equals("3") && f.has(a) && f.has(b) && !a.equals(b)) return f;
        }
        return null;
    }

    /** The friend record with this id that the caller is a party of. */
    Friend friendOf(Call c) {
        Friend f = friends.get(c.p("friend_id"));
        if (f == null || !f.has(c.me.mobile)) throw new Fail("好友记录不存在");
        return f;
    }

    Group defaultGroup(String owner) {
        for (Group g : groups.values()) {
            if (g.owner.equals(owner) && g.isDefault.equals("1")) return g;
        }
        throw new Fail("默认分组不存在");
    }

    /** The caller's group with this id; the default group when the id is empty. */
    Group groupOf(Member me, String groupId) {
        if (groupId.isEmpty()) return defaultGroup(me.mobile);
        Group g = groups.get(groupId);
        if (g == null || !g.owner.equals(me.mobile)) throw new Fail("分组不存在");
        return g;
    }

    /** "all" posts show to friends whose record lets the author share with them and lets them look. */
    boolean canSee(String viewer, Dynamic d) {
        if (d.mobile.equals(viewer)) return true;
        if (d.deleted || !d.power.equals("all")) return false;
        Friend f = friendship(viewer, d.mobile);
        return f != null && f.side(d.mobile).power.equals("1") && f.side(viewer).see.equals("1");
    }

    Dynamic visibleDynamic(Member me, String id) {
        Dynamic d = dynamics.get(id);
        if (d == null || d.deleted) throw new Fail("动态不存在");
        if (!canSee(me.mobile, d)) throw new Fail("无权查看该动态");
        return d;
    }

    // ---- JSON shapes (no JSON null anywhere: absent objects are left out) ----

    static JsonObject obj(String... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            o.addProperty(keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
        }
        return o;
    }

    static void time(JsonObject o, long millis) {
        o.addProperty("add_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis)));
        o.addProperty("add_time_stamp", "" + millis / 1000);
        long seconds = (System.currentTimeMillis() - millis) / 1000;
        String handler;
        if (seconds < 60) handler = "刚刚";
        else if (seconds < 3600) handler = seconds / 60 + "分钟前";
        else if (seconds < 86400) handler = seconds / 3600 + "小时前";
        else handler = new SimpleDateFormat("MM-dd HH:mm").format(new Date(millis));
        o.addProperty("add_time_handler", handler);
    }

    static String genderName(String gender) {
        return gender.equals("1") ? "男" : gender.equals("2") ? "女" : "";
    }

    /** The public profile: the keys of DynamicBean.MemberDataBean. */
    JsonObject memberData(Member m) {
        return obj("member_mobile", m.mobile, "member_username", m.username, "member_nickname", m.nickname,
                "member_gender", m.gender, "member_sign", m.sign, "province_id", "", "city_id", "", "area_id", "",
                "member_state", "1", "state_reason", "", "province_name", m.province, "city_name", m.city,
                "area_name", "", "gender_name", genderName(m.gender), "state_name", "正常");
    }

    JsonObject group(Group g) {
        JsonObject o = obj("group_id", g.id, "member_mobile", g.owner, "group_name", g.name,
                "is_default", g.isDefault, "group_sort", "" + g.sort);
        time(o, g.addTime);
        return o;
    }

    List<Group> groupsOf(String owner) {
        List<Group> list = new ArrayList<>();
        for (Group g : groups.values()) if (g.owner.equals(owner)) list.add(g);
        list.sort((a, b) -> a.sort != b.sort ? Integer.compare(a.sort, b.sort) : Long.compare(Long.parseLong(a.id), Long.parseLong(b.id)));
        return list;
    }

    static final String[] FROM_NAMES = {"", "搜索添加", "扫码添加", "群聊添加", "资料添加", "名片添加", "附近的人"};
    static final String[] STATE_NAMES = {"", "等待验证", "已拒绝", "已添加", "已取消"};

    /** A FriendNewBean; member_data is the other party as seen by the viewer. */
    JsonObject friendNew(Friend f, String viewer) {
        JsonObject o = obj("friend_id", f.id, "member_mobile", f.member, "target_mobile", f.target,
                "friend_from", f.from, "friend_state", f.state,
                "member_message", f.m.message, "member_remark", f.m.remark, "member_group_id", f.m.groupId,
                "member_circle_power", f.m.power, "member_circle_see", f.m.see, "member_read", f.m.read, "member_delete", f.m.delete,
                "target_message", f.t.message, "target_remark", f.t.remark, "target_group_id", f.t.groupId,
                "target_circle_power", f.t.power, "target_circle_see", f.t.see, "target_read", f.t.read, "target_delete", f.t.delete,
                "from_name", name(FROM_NAMES, f.from), "state_name", name(STATE_NAMES, f.state));
        time(o, f.addTime);
        Member other = members.get(f.other(viewer));
        if (other != null) o.add("member_data", memberData(other));
        return o;
    }

    private static String name(String[] names, String code) {
        try {
            return names[Integer.parseInt(code)];
        } catch (RuntimeException e) {
            return "";
        }
    }

    JsonObject commit(Commit c) {
        Member m = members.get(c.mobile);
        JsonObject o = obj("commit_id", c.id, "dynamic_id", c.dynamicId, "commit_content", c.content,
                "reply_commit_id", c.replyId, "member_mobile", c.mobile, "member_nickname", m == null ? "" : m.nickname);
        time(o, c.addTime);
        return o;
    }

    /** A DynamicBean as the viewer sees it; a forward carries its source under forward_data. */
    JsonObject dynamic(Dynamic d, String viewer) {
        JsonObject o = obj("dynamic_id", d.id, "member_mobile", d.mobile, "dynamic_content", d.content,
                "dynamic_address", d.address, "dynamic_latitude", d.latitude, "dynamic_longitude", d.longitude,
                "dynamic_power", d.power, "dynamic_from", d.from);
        time(o, d.addTime);
        o.addProperty("is_like", d.likes.contains(viewer));
        Member author = members.get(d.mobile);
        if (author != null) o.add("member_data", memberData(author));
        if (d.video != null) {
            JsonObject v = obj("video_id", d.video.id, "dynamic_id", d.id, "member_mobile", d.mobile,
                    "video_image", d.video.image, "video_name", d.video.name, "video_length", d.video.length,
                    "image_url", d.video.imageUrl, "video_url", d.video.url);
            time(v, d.video.addTime);
            o.add("video_data", v);
        }
        JsonArray images = new JsonArray();
        for (Image i : d.images) {
            JsonObject io = obj("image_id", i.id, "dynamic_id", d.id, "member_mobile", d.mobile,
                    "image_name", i.name, "image_url", i.url);
            time(io, i.addTime);
            images.add(io);
        }
        o.add("image_data", images);
        JsonArray likes = new JsonArray();
        for (String mobile : d.likes) {
            Member m = members.get(mobile);
            if (m != null) likes.add(memberData(m));
        }
        o.add("like_data", likes);
        JsonArray list = new JsonArray();
        for (Commit c : commits.values()) {
            if (c.deleted || !c.dynamicId.equals(d.id)) continue;
            JsonObject co = commit(c);
            Commit reply = commits.get(c.replyId);
            if (reply != null) co.add("reply_data", commit(reply));
            list.add(co);
        }
        o.add("commit_data", list);
        Dynamic source = dynamics.get(d.forwardId);
        if (source != null && !source.deleted) o.add("forward_data", dynamic(source, viewer));
        return o;
    }

    /** A page (20 a page, 1-based) of a list already in the wanted order. */
    static <T> List<T> page(List<T> list, int page) {
        int from = Math.min(list.size(), (page - 1) * PAGE);
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + PAGE)));
    }
}
