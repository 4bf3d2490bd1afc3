/*
 * Singleton that sends the nearby-people query through HttpHelp. getList puts the coordinates,
 * radius, gender filter and page into a POST for the action "nearby" and hands the reply to the
 * listener. All values go as strings, unchecked here.
 */
package top.norbetia.ptdx.model;

import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.help.HttpHelp;

/**
 * @file NearbyModel.java
 * 附近的人模型类
 */

public class NearbyModel {

    private static volatile NearbyModel instance;
    private final String ACT = "nearby";

    public static NearbyModel get() {

        if (instance == null) {
            synchronized (NearbyModel.class) {
                if (instance == null) {
                    instance = new NearbyModel();
                }
            }
        }
        return instance;

    }

    public void getList(String latitude,String longitude,String radius,String gender,String page,HttpListener listener) {

        // The method name is taken from the current stack frame, so this call sends "getList", and
        // renaming the method changes the request.
        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("latitude",latitude)
                .add("longitude",longitude)
                .add("radius",radius)
                .add("gender",gender)
                .add("page",page)
                .post(listener);

    }

}
