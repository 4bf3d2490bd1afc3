// Stand-in for Baidu Location SDK's com.baidu.location.BDLocation: a position (bd09ll) and its address parts,
// made by LocationClient from this machine's setting (baidu-location.properties).
package com.baidu.location;

public class BDLocation {

    private final double latitude;
    private final double longitude;
    private final String province;
    private final String district;
    private final String addrStr;
    private final Address address;

    BDLocation(double latitude, double longitude, String province, String city, String district, String addrStr) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.province = province;
        this.district = district;
        this.addrStr = addrStr;
        this.address = new Address(addrStr, city);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getProvince() {
        return province;
    }

    public String getDistrict() {
        return district;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public Address getAddress() {
        return address;
    }

}
