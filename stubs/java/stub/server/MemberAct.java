/*
 * Stands in for the app's own server: act "member" (the signed-in member's own data).
 */
package stub.server;

import com.google.gson.JsonObject;

import cn.jpush.im.android.api.ImStore;

final class MemberAct {

    private MemberAct() {
    }

    static boolean usernameTaken(String username) {
        for (Store.Member m : AppServer.STORE.members.values()) if (username.equals(m.username)) return true;
        return false;
    }

    static Object handle(Store.Call c) {
        Store s = AppServer.STORE;
        Store.Member me = c.me;
        switch (c.method) {
            case "getData": {
                JsonObject o = s.memberData(me);
                o.addProperty("member_password", me.imPassword);
                Store.time(o, me.addTime);
                return o;
            }
            case "updateNickname": {
                String nickname = c.p("nickname").trim();
                if (nickname.isEmpty()) throw new Store.Fail("昵称不能为空");
                me.nickname = nickname;
                String mobile = me.mobile;
                c.after.add(() -> ImStore.setNickname(mobile, nickname));
                return "ok";
            }
            case "updateUsername": {
                String username = c.p("username").trim();
                if (!me.username.isEmpty()) throw new Store.Fail("碰头号只能设置一次");
                if (username.isEmpty()) throw new Store.Fail("碰头号不能为空");
                if (usernameTaken(username) || s.members.containsKey(username)) throw new Store.Fail("该碰头号已被使用");
                me.username = username;
                return "ok";
            }
            case "updateGender": {
                String gender = c.p("gender");
                if (!gender.equals("1") && !gender.equals("2")) throw new Store.Fail("性别错误");
                me.gender = gender;
                return "ok";
            }
            case "updateLocation": {
                try {
                    double latitude = Double.parseDouble(c.p("latitude"));
                    double longitude = Double.parseDouble(c.p("longitude"));
                    if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) throw new NumberFormatException();
                    me.latitude = latitude;
                    me.longitude = longitude;
                } catch (NumberFormatException e) {
                    throw new Store.Fail("坐标错误");
                }
                return "ok";
            }
            case "modifyPassword": {
                if (!me.password.equals(c.p("old"))) throw new Store.Fail("原密码错误");
                me.password = BaseAct.password(c.p("password"));
                return "ok";
            }
            case "addGroup": {
                // Asks the group's owner (who shared the QR code) to add me: their app adds me to the IM group.
                Store.Member inviter = s.member(c.p("mobile"));
                String groupId = c.p("group_id");
                if (!groupId.matches("\\d+")) throw new Store.Fail("群组编号错误");
                Push.custom(c, inviter, "4", inviter.mobile, groupId + "|" + me.mobile, groupId);
                return "ok";
            }
            default:
                throw new Store.Fail("接口不存在：member/" + c.method);
        }
    }
}
