/*
 * Stands in for the app's own server: act "memberFavorite" (the member's saved texts, type "1",
 * and images, type "2").
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class FavoriteAct {

    private FavoriteAct() {
    }

    static Object handle(Store.Call c) {
        Store s = AppServer.STORE;
        String me = c.me.mobile;
        switch (c.method) {
            case "add": {
                Store.Favorite f = new Store.Favorite();
                f.type = c.p("type");
                if (f.type.equals("1")) {
                    f.content = c.p("content");
                    if (f.content.isEmpty()) throw new Store.Fail("收藏内容不能为空");
                } else if (f.type.equals("2")) {
                    f.content = AppServer.keep(c.file("image"));
                } else {
                    throw new Store.Fail("收藏类型错误");
                }
                f.id = s.id();
                f.owner = me;
                s.favorites.put(f.id, f);
                return "收藏成功";
            }
            case "getList": {
                List<Store.Favorite> mine = new ArrayList<>();
                for (Store.Favorite f : s.favorites.values()) if (f.owner.equals(me)) mine.add(0, f);
                JsonArray list = new JsonArray();
                for (Store.Favorite f : Store.page(mine, c.page())) {
                    JsonObject o = Store.obj("favorite_id", f.id, "member_mobile", f.owner, "favorite_type", f.type,
                            "favorite_content", f.content, "type_name", f.type.equals("1") ? "文本" : "图片");
                    Store.time(o, f.addTime);
                    list.add(o);
                }
                return list;
            }
            case "delete": {
                Store.Favorite f = s.favorites.get(c.p("favorite_id"));
                if (f == null || !f.owner.equals(me)) throw new Store.Fail("收藏不存在");
                s.favorites.remove(f.id);
                return "ok";
            }
            default:
                throw new Store.Fail("接口不存在：memberFavorite/" + c.method);
        }
    }
}
