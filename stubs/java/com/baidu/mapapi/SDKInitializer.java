// Stand-in for Baidu Map SDK's com.baidu.mapapi.SDKInitializer. The map here is a plain view and the POI search
// reads a data file, so there is no engine to set up.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    public static void initialize(Context context) {
    }

}
