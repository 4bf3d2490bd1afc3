// Stand-in for the JMessage SDK's cn.jpush.im.android.api.content.LocationContent.
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

/** A place: coordinates (boxed as Double) and an address. The map scale is not kept. */
public class LocationContent extends MessageContent {

    private final Double latitude;
    private final Double longitude;
    private final String address;

    public LocationContent(double latitude, double longitude, int scale, String address) {
        super(ContentType.location);
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    public Number getLatitude() {
        return latitude;
    }

    public Number getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }
}
