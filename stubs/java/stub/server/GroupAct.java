/*
 * Stands in for the app's own server: act "group" (the member's friend groups; one default group,
 * made at register, that can't be deleted).
 */
package stub.server;

import com.google.gson.JsonArray;

final class GroupAct {

    private GroupAct() {
    }

    static Object handle(Store.Call c) {
        Store s = AppServer.STORE;
        String me = c.me.mobile;
        switch (c.method) {
            case "getList": {
                JsonArray list = new JsonArray();
                for (Store.Group g : s.groupsOf(me)) list.add(s.group(g));
                return list;
            }
            case "add": {
                String name = name(c, null);
                Store.Group g = new Store.Group();
                g.id = s.id();
                g.owner = me;
                g.name = name;
                g.isDefault = "2";
                for (Store.Group each : s.groupsOf(me)) g.sort = Math.max(g.sort, each.sort);
                g.sort++;
                s.groups.put(g.id, g);
                return g.id;
            }
            case "modify": {
                Store.Group g = own(c, c.p("group_id"));
                g.name = name(c, g);
                return "ok";
            }
            case "delete": {
                Store.Group g = own(c, c.p("group_id"));
                if (g.isDefault.equals("1")) throw new Store.Fail("默认分组不能删除");
                String defaultId = s.defaultGroup(me).id;
                for (Store.Friend f : s.friends.values()) {
                    if (f.has(me) && f.side(me).groupId.equals(g.id)) f.side(me).groupId = defaultId;
                }
                s.groups.remove(g.id);
                return "ok";
            }
            case "update": {
                String[] ids = c.p("group_id").isEmpty() ? new String[0] : c.p("group_id").split(",");
                String[] sorts = c.p("sort").isEmpty() ? new String[0] : c.p("sort").split(",");
                if (ids.length != sorts.length) throw new Store.Fail("排序数据错误");
                int[] values = new int[sorts.length];
                for (int i = 0; i < ids.length; i++) {
                    own(c, ids[i].trim());
                    try {
                        values[i] = Integer.parseInt(sorts[i].trim());
                    } catch (NumberFormatException e) {
                        throw new Store.Fail("排序数据错误");
                    }
                }
                for (int i = 0; i < ids.length; i++) s.groups.get(ids[i].trim()).sort = values[i];
                return "ok";
            }
            default:
                throw new Store.Fail("接口不存在：group/" + c.method);
        }
    }

    private static Store.Group own(Store.Call c, String id) {
        Store.Group g = AppServer.STORE.groups.get(id);
        if (g == null || !g.owner.equals(c.me.mobile)) throw new Store.Fail("分组不存在");
        return g;
    }

    /** The new name: not empty and not another of my groups' names. */
    private static String name(Store.Call c, Store.Group self) {
        String name = c.p("name").trim();
        if (name.isEmpty()) throw new Store.Fail("分组名称不能为空");
        for (Store.Group g : AppServer.STORE.groupsOf(c.me.mobile)) {
            if (g != self && g.name.equals(name)) throw new Store.Fail("分组名称已存在");
        }
        return name;
    }
}
