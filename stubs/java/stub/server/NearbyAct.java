/*
 * Stands in for the app's own server: act "nearby" (members whose last reported location,
 * member/updateLocation, lies within the radius in metres, nearest first).
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class NearbyAct {

    private NearbyAct() {
    }

    static Object handle(Store.Call c) {
        if (!c.method.equals("getList")) throw new Store.Fail("接口不存在：nearby/" + c.method);
        Store s = AppServer.STORE;
        double latitude, longitude, radius;
        try {
            latitude = Double.parseDouble(c.p("latitude"));
            longitude = Double.parseDouble(c.p("longitude"));
            radius = Double.parseDouble(c.p("radius"));
        } catch (NumberFormatException e) {
            throw new Store.Fail("坐标或范围错误");
        }
        String gender = c.p("gender");
        boolean anyGender = gender.isEmpty() || gender.equals("0") || gender.equals("all");
        List<Store.Member> found = new ArrayList<>();
        List<Double> distances = new ArrayList<>();
        for (Store.Member m : s.members.values()) {
            if (m == c.me || m.latitude == null || (!anyGender && !gender.equals(m.gender))) continue;
            double distance = metres(latitude, longitude, m.latitude, m.longitude);
            if (distance > radius) continue;
            int at = 0;
            while (at < distances.size() && distances.get(at) <= distance) at++;
            found.add(at, m);
            distances.add(at, distance);
        }
        JsonArray list = new JsonArray();
        int from = (c.page() - 1) * Store.PAGE;
        for (int i = from; i < Math.min(found.size(), from + Store.PAGE); i++) {
            JsonObject o = s.memberData(found.get(i));
            double d = distances.get(i);
            o.addProperty("distance", d < 1000 ? Math.round(d) + "米" : String.format("%.1f千米", d / 1000));
            list.add(o);
        }
        return list;
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
