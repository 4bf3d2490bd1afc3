/*
 * Stands in for the app's own server: act "memberFace" (the member's own sticker images).
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class FaceAct {

    private FaceAct() {
    }

    static Object handle(Store.Call c) {
        Store s = AppServer.STORE;
        String me = c.me.mobile;
        switch (c.method) {
            case "add": {
                Store.Upload upload = c.file("image");
                Store.Face f = new Store.Face();
                f.id = s.id();
                f.owner = me;
                f.name = upload.name;
                f.url = AppServer.keep(upload);
                s.faces.put(f.id, f);
                return f.id;
            }
            case "getList": {
                JsonArray list = new JsonArray();
                for (Store.Face f : s.faces.values()) {
                    if (!f.owner.equals(me)) continue;
                    JsonObject o = Store.obj("face_id", f.id, "member_mobile", f.owner, "face_name", f.name, "face_url", f.url);
                    Store.time(o, f.addTime);
                    list.add(o);
                }
                return list;
            }
            case "delete": {
                String[] ids = c.p("face_id").split(",");
                for (String id : ids) {
                    Store.Face f = s.faces.get(id.trim());
                    if (f == null || !f.owner.equals(me)) throw new Store.Fail("表情不存在");
                }
                for (String id : ids) s.faces.remove(id.trim());
                return "ok";
            }
            default:
                throw new Store.Fail("接口不存在：memberFace/" + c.method);
        }
    }
}
