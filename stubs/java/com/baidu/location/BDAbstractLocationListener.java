// Stand-in for Baidu Location SDK's com.baidu.location.BDAbstractLocationListener (the listener LocationClient calls).
package com.baidu.location;

public abstract class BDAbstractLocationListener {

    public abstract void onReceiveLocation(BDLocation location);

}
