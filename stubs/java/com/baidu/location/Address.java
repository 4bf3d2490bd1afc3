// Stand-in for Baidu Location SDK's com.baidu.location.Address (address parts of a BDLocation).
package com.baidu.location;

public class Address {

    public final String address;
    public final String city;

    Address(String address, String city) {
        this.address = address;
        this.city = city;
    }

}
