// Stand-in for Baidu Location SDK's com.baidu.location.LocationClient. There is no positioning device here: the
// location is this machine's setting, the class-path file baidu-location.properties (latitude, longitude in bd09ll,
// province, city, district, addrStr). start() delivers it once to the registered listeners on the main thread;
// stop() cancels a delivery not yet made.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class LocationClient {

    private static final String SETTING = "baidu-location.properties";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private final Runnable deliver = this::deliver;
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    /**
     * The context is ignored in this stub; Baidu's LocationClient uses it to reach its location
     * service.
     */
    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        handler.post(deliver);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(deliver);
    }

    private void deliver() {
        BDLocation location = read();
        for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(location);
        }
    }

    private BDLocation read() {
        Properties p = new Properties();
        try (InputStream in = LocationClient.class.getClassLoader().getResourceAsStream(SETTING)) {
            if (in == null) {
                throw new IllegalStateException(SETTING + " is not on the class path");
            }
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read " + SETTING, e);
        }
        double latitude = Double.parseDouble(p.getProperty("latitude").trim());
        double longitude = Double.parseDouble(p.getProperty("longitude").trim());
        if (!option.isNeedAddress()) {
            return new BDLocation(latitude, longitude, null, null, null, null);
        }
        return new BDLocation(latitude, longitude, p.getProperty("province"), p.getProperty("city"),
                p.getProperty("district"), p.getProperty("addrStr"));
    }

}
