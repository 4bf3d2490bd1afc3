// Stand-in for Baidu Map SDK's com.baidu.mapapi.search.poi.PoiSearch. searchNearby answers from the class-path data
// file baidu-poi.txt (lines "name|address|latitude|longitude", bd09ll): the POIs within the option's radius of its
// location (haversine distance), nearest first, the first page of pageCapacity of them; the result reaches the
// listener on the main thread. The data file has no categories, so the keyword selects nothing: every POI in the
// circle answers.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PoiSearch {

    private static final String DATA = "baidu-poi.txt";
    private static final double EARTH_RADIUS_M = 6371000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetPoiSearchResultListener listener;

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchNearby(PoiNearbySearchOption option) {
        if (option.location == null) {
            return false;
        }
        List<PoiInfo> found = new ArrayList<>();
        List<Double> distances = new ArrayList<>();
        // Unlike the SDK, which asks its online service, each search here rereads the data file,
        // and a missing file or a malformed line throws out of searchNearby.
        for (PoiInfo poi : load()) {
            double d = distance(option.location, poi.getLocation());
            if (d <= option.radius) {
                int i = 0;
                while (i < distances.size() && distances.get(i) <= d) {
                    i++;
                }
                distances.add(i, d);
                found.add(i, poi);
            }
        }
        List<PoiInfo> page = new ArrayList<>(found.subList(0, Math.min(option.pageCapacity, found.size())));
        final PoiResult result = page.isEmpty()
                ? new PoiResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null)
                : new PoiResult(SearchResult.ERRORNO.NO_ERROR, page);
        final OnGetPoiSearchResultListener l = listener;
        if (l != null) {
            handler.post(() -> l.onGetPoiResult(result));
        }
        return true;
    }

    private static List<PoiInfo> load() {
        List<PoiInfo> list = new ArrayList<>();
        try (InputStream in = PoiSearch.class.getClassLoader().getResourceAsStream(DATA)) {
            if (in == null) {
                throw new IllegalStateException(DATA + " is not on the class path");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\|");
                list.add(new PoiInfo(f[0], f[1], new LatLng(Double.parseDouble(f[2]), Double.parseDouble(f[3]))));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + DATA, e);
        }
        return list;
    }

    private static double distance(LatLng a, LatLng b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(h));
    }

}
