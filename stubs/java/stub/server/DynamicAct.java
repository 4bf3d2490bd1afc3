/*
 * Stands in for the app's own server: act "dynamic" (posts, their media, likes, comments, forwards
 * and the notifications of comments ("2") and forwards ("3") on one's posts). Power "all" shows a
 * post to the author's friends as their friend records allow, "mine" to the author alone.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class DynamicAct {

    private DynamicAct() {
    }

    static Object handle(Store.Call c) {
        Store s = AppServer.STORE;
        Store.Member me = c.me;
        switch (c.method) {
            case "add": {
                return post(c, c.p("content"), "").id;
            }
            case "uploadImage": {
                Store.Dynamic d = own(c, c.p("dynamic_id"));
                Store.Upload upload = c.file("image");
                Store.Image image = new Store.Image();
                image.id = s.id();
                image.name = upload.name;
                image.url = AppServer.keep(upload);
                d.images.add(image);
                return image.id;
            }
            case "uploadVideo": {
                Store.Dynamic d = own(c, c.p("dynamic_id"));
                Store.Upload upload = c.file("video");
                Store.Video video = new Store.Video();
                video.id = s.id();
                video.name = upload.name;
                video.url = AppServer.keep(upload);
                try {
                    video.length = "" + Integer.parseInt(c.p("length").trim());
                } catch (NumberFormatException e) {
                    video.length = "0";
                }
                d.video = video;
                return video.id;
            }
            case "uploadVideoI": {
                for (Store.Dynamic d : s.dynamics.values()) {
                    if (d.video == null || !d.video.id.equals(c.p("video_id"))) continue;
                    if (!d.mobile.equals(me.mobile)) break;
                    Store.Upload upload = c.file("image");
                    d.video.image = upload.name;
                    d.video.imageUrl = AppServer.keep(upload);
                    return "ok";
                }
                throw new Store.Fail("视频不存在");
            }
            case "getList": {
                if (!c.p("dynamic_id").isEmpty()) {
                    JsonArray one = new JsonArray();
                    one.add(s.dynamic(s.visibleDynamic(me, c.p("dynamic_id")), me.mobile));
                    return one;
                }
                return feed(c, null);
            }
            case "getMine": {
                String mobile = c.p("mobile").isEmpty() ? me.mobile : s.member(c.p("mobile")).mobile;
                return feed(c, mobile);
            }
            case "like": {
                s.visibleDynamic(me, c.p("dynamic_id")).likes.add(me.mobile);
                return "ok";
            }
            case "noLike": {
                s.visibleDynamic(me, c.p("dynamic_id")).likes.remove(me.mobile);
                return "ok";
            }
            case "commit": {
                Store.Dynamic d = s.visibleDynamic(me, c.p("dynamic_id"));
                String content = c.p("content").trim();
                if (content.isEmpty()) throw new Store.Fail("请输入内容");
                String replyId = c.p("reply_id").isEmpty() ? "0" : c.p("reply_id");
                if (!replyId.equals("0")) {
                    Store.Commit reply = s.commits.get(replyId);
                    if (reply == null || reply.deleted || !reply.dynamicId.equals(d.id)) throw new Store.Fail("评论不存在");
                }
                Store.Commit commit = new Store.Commit();
                commit.id = s.id();
                commit.dynamicId = d.id;
                commit.mobile = me.mobile;
                commit.content = content;
                commit.replyId = replyId;
                s.commits.put(commit.id, commit);
                notify(s, d, me, "2", content);
                return commit.id;
            }
            case "deleteCommit": {
                Store.Commit commit = s.commits.get(c.p("commit_id"));
                Store.Dynamic d = commit == null ? null : s.dynamics.get(commit.dynamicId);
                if (commit == null || commit.deleted) throw new Store.Fail("评论不存在");
                if (!commit.mobile.equals(me.mobile) && !d.mobile.equals(me.mobile)) throw new Store.Fail("无权删除该评论");
                commit.deleted = true;
                return "ok";
            }
            case "delete": {
                own(c, c.p("dynamic_id")).deleted = true;
                return "ok";
            }
            case "forward": {
                Store.Dynamic source = s.visibleDynamic(me, c.p("dynamic_id"));
                if (!source.forwardId.isEmpty()) source = s.visibleDynamic(me, source.forwardId);
                String text = c.p("content").isEmpty() ? "转发了这条动态" : c.p("content");
                Store.Dynamic d = post(c, "forward|" + source.id + "|" + text, source.id);
                notify(s, source, me, "3", text);
                return d.id;
            }
            case "notifyList": {
                List<Store.Notify> mine = new ArrayList<>();
                for (Store.Notify n : s.notifies.values()) if (n.owner.equals(me.mobile)) mine.add(0, n);
                JsonArray list = new JsonArray();
                for (Store.Notify n : Store.page(mine, c.page())) {
                    JsonObject o = Store.obj("notify_id", n.id, "dynamic_id", n.dynamicId, "member_mobile", n.actor,
                            "notify_type", n.type, "notify_content", n.content, "notify_state", n.state);
                    Store.time(o, n.addTime);
                    Store.Member actor = s.members.get(n.actor);
                    if (actor != null) o.add("member_data", s.memberData(actor));
                    Store.Dynamic d = s.dynamics.get(n.dynamicId);
                    o.add("dynamic_data", Store.obj("dynamic_id", d.id, "member_mobile", d.mobile, "dynamic_content", d.content,
                            "dynamic_address", d.address, "dynamic_latitude", d.latitude, "dynamic_longitude", d.longitude,
                            "dynamic_power", d.power, "dynamic_from", d.from));
                    Store.time(o.getAsJsonObject("dynamic_data"), d.addTime);
                    list.add(o);
                    n.state = "1";
                }
                return list;
            }
            case "notifyNewCount": {
                int count = 0;
                for (Store.Notify n : s.notifies.values()) if (n.owner.equals(me.mobile) && n.state.equals("2")) count++;
                return "" + count;
            }
            default:
                throw new Store.Fail("接口不存在：dynamic/" + c.method);
        }
    }

    /**
     * A new post by the caller, told to each friend who can see it by the custom message "5" alone: the app counts a
     * "5" message and also any alert that mentions 动态, so one post pushed as both would count twice.
     */
    private static Store.Dynamic post(Store.Call c, String content, String forwardId) {
        Store s = AppServer.STORE;
        Store.Dynamic d = new Store.Dynamic();
        d.id = s.id();
        d.mobile = c.me.mobile;
        d.content = content;
        d.address = c.p("address");
        d.latitude = c.p("latitude");
        d.longitude = c.p("longitude");
        d.power = c.p("power").equals("mine") ? "mine" : "all";
        d.from = c.p("from");
        d.forwardId = forwardId;
        s.dynamics.put(d.id, d);
        for (Store.Member m : s.members.values()) {
            if (m != c.me && s.friendship(m.mobile, d.mobile) != null && s.canSee(m.mobile, d)) {
                Push.custom(c, m, "5", m.mobile, c.me.nickname + "发布了新动态", d.id);
            }
        }
        return d;
    }

    private static Store.Dynamic own(Store.Call c, String id) {
        Store.Dynamic d = AppServer.STORE.dynamics.get(id);
        if (d == null || d.deleted) throw new Store.Fail("动态不存在");
        if (!d.mobile.equals(c.me.mobile)) throw new Store.Fail("无权操作该动态");
        return d;
    }

    /** Newest first, 20 a page: what the caller can see, of one author or of everyone. */
    private static JsonArray feed(Store.Call c, String author) {
        Store s = AppServer.STORE;
        List<Store.Dynamic> list = new ArrayList<>();
        for (Store.Dynamic d : s.dynamics.values()) {
            if (!d.deleted && (author == null || d.mobile.equals(author)) && s.canSee(c.me.mobile, d)) list.add(0, d);
        }
        JsonArray array = new JsonArray();
        for (Store.Dynamic d : Store.page(list, c.page())) array.add(s.dynamic(d, c.me.mobile));
        return array;
    }

    private static void notify(Store s, Store.Dynamic d, Store.Member actor, String type, String content) {
        if (d.mobile.equals(actor.mobile)) return;
        Store.Notify n = new Store.Notify();
        n.id = s.id();
        n.dynamicId = d.id;
        n.owner = d.mobile;
        n.actor = actor.mobile;
        n.type = type;
        n.content = content;
        s.notifies.put(n.id, n);
    }
}
