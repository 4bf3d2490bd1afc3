/*
 * Stands in for the app's own server: act "friend" (friend requests and friendships). A record's
 * "member" side is the one who applied, its "target" side the one asked; each side keeps its own
 * remark, friend group, circle power (share my dynamics) and circle see (see theirs), "1" on / "2" off.
 * States: "1" applied, "2" refused, "3" agreed, "4" cancelled. Read flags: "1" read, "2" unread.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class FriendAct {

    private FriendAct() {
    }

    static Object handle(Store.Call c) {
        Store s = AppServer.STORE;
        String me = c.me.mobile;
        switch (c.method) {
            case "getList": {
                JsonArray list = new JsonArray();
                for (Store.Group g : s.groupsOf(me)) {
                    JsonObject o = s.group(g);
                    JsonArray data = new JsonArray();
                    for (Store.Friend f : s.friends.values()) {
                        if (!f.state.equals("3") || !f.has(me) || !f.side(me).groupId.equals(g.id)) continue;
                        Store.Member friend = s.members.get(f.other(me));
                        if (friend == null) continue;
                        JsonObject fo = s.memberData(friend);
                        fo.addProperty("member_remark", f.side(me).remark);
                        fo.addProperty("friend_id", f.id);
                        data.add(fo);
                    }
                    o.add("friend_data", data);
                    list.add(o);
                }
                return list;
            }
            case "getNew": {
                List<Store.Friend> mine = new ArrayList<>();
                for (Store.Friend f : s.friends.values()) if (f.has(me)) mine.add(0, f);
                JsonArray list = new JsonArray();
                for (Store.Friend f : mine) list.add(s.friendNew(f, me));
                return list;
            }
            case "info": {
                Store.Member m = s.member(c.p("mobile"));
                JsonObject o = s.memberData(m);
                Store.Friend f = s.friendship(me, m.mobile);
                o.addProperty("is_friend", f != null ? "true" : "false");
                o.addProperty("friend_id", f != null ? f.id : "");
                o.addProperty("member_remark", f != null ? f.side(me).remark : "");
                List<String> images = new ArrayList<>();
                List<Store.Dynamic> posts = new ArrayList<>(s.dynamics.values());
                for (int i = posts.size() - 1; i >= 0 && images.size() < 3; i--) {
                    Store.Dynamic d = posts.get(i);
                    if (!d.mobile.equals(m.mobile) || d.deleted || !s.canSee(me, d)) continue;
                    for (Store.Image image : d.images) if (images.size() < 3) images.add(image.url);
                }
                o.addProperty("dynamic_image", images.isEmpty() ? "false" : String.join(",", images));
                return o;
            }
            case "search": {
                String keyword = c.p("keyword").trim();
                if (keyword.isEmpty()) throw new Store.Fail("请输入手机号或碰头号");
                if (s.members.containsKey(keyword)) return keyword;
                for (Store.Member m : s.members.values()) if (keyword.equals(m.username)) return m.mobile;
                throw new Store.Fail("用户不存在");
            }
            case "detailed":
                return s.friendNew(s.friendOf(c), me);
            case "apply": {
                Store.Member target = s.member(c.p("mobile"));
                if (target.mobile.equals(me)) throw new Store.Fail("不能添加自己为好友");
                if (s.friendship(me, target.mobile) != null) throw new Store.Fail("对方已经是您的好友");
                s.friends.values().removeIf(f -> f.has(me) && f.has(target.mobile));
                Store.Friend f = new Store.Friend();
                f.id = s.id();
                f.member = me;
                f.target = target.mobile;
                f.from = c.p("from");
                f.state = "1";
                f.m.message = c.p("message");
                f.m.remark = c.p("remark");
                f.m.groupId = s.groupOf(c.me, c.p("group_id")).id;
                f.m.power = onOff(c.p("power"));
                f.m.see = onOff(c.p("power_see"));
                f.m.read = "1";
                s.friends.put(f.id, f);
                String text = f.m.message.isEmpty() ? c.me.nickname + "请求添加您为好友" : f.m.message;
                // member_mobile of a request's log is the member it is for (FriendFragment reloads on its own).
                Push.custom(c, target, "3", target.mobile, text, f.id);
                return f.id;
            }
            case "applyAgree": {
                Store.Friend f = pending(c, true);
                f.state = "3";
                f.t.remark = c.p("remark");
                f.t.groupId = s.groupOf(c.me, c.p("group_id")).id;
                f.t.power = onOff(c.p("power"));
                f.t.see = onOff(c.p("power_see"));
                f.t.read = "1";
                f.m.read = "2";
                return "ok";
            }
            case "applyRefuse": {
                Store.Friend f = pending(c, true);
                f.state = "2";
                f.t.read = "1";
                f.m.read = "2";
                return "ok";
            }
            case "applyCancel": {
                Store.Friend f = pending(c, false);
                f.state = "4";
                f.t.read = "2";
                return "ok";
            }
            case "applyDetailed": {
                Store.Friend f = s.friendOf(c);
                f.side(me).read = "1";
                return s.friendNew(f, me);
            }
            case "applyReply": {
                Store.Friend f = s.friendOf(c);
                String message = c.p("message").trim();
                if (message.isEmpty()) throw new Store.Fail("请输入回复内容");
                f.side(me).message = message;
                f.otherSide(me).read = "2";
                Push.custom(c, s.member(f.other(me)), "3", f.other(me), message, f.id);
                return "ok";
            }
            case "modify": {
                Store.Friend f = agreed(c);
                f.side(me).remark = c.p("remark");
                f.side(me).groupId = s.groupOf(c.me, c.p("group_id")).id;
                return "ok";
            }
            case "delete": {
                Store.Friend f = agreed(c);
                s.friends.remove(f.id);
                return "ok";
            }
            case "power": {
                Store.Friend f = agreed(c);
                f.side(me).power = onOff(c.p("power"));
                f.side(me).see = onOff(c.p("power_see"));
                return "ok";
            }
            default:
                throw new Store.Fail("接口不存在：friend/" + c.method);
        }
    }

    private static String onOff(String value) {
        return value.equals("2") ? "2" : "1";
    }

    /** A request still waiting, that I was asked (asked = true) or that I made. */
    private static Store.Friend pending(Store.Call c, boolean asked) {
        Store.Friend f = AppServer.STORE.friendOf(c);
        if (!(asked ? f.target : f.member).equals(c.me.mobile)) throw new Store.Fail("无权操作该申请");
        if (!f.state.equals("1")) throw new Store.Fail("该申请已处理");
        return f;
    }

    private static Store.Friend agreed(Store.Call c) {
        Store.Friend f = AppServer.STORE.friendOf(c);
        if (!f.state.equals("3")) throw new Store.Fail("对方还不是您的好友");
        return f;
    }
}
