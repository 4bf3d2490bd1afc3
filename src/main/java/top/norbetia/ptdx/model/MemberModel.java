/*
 * Reads and updates the member's profile through one shared instance from get(): data, nickname,
 * username, gender, location, password and group placement. Each method calls ready with ACT
 * "member" and its own method name, adds its named fields, then calls post(listener).
 */
package top.norbetia.ptdx.model;

import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.help.HttpHelp;

/**
 * @file MemberModel.java
 * 个人模型类
 */

public class MemberModel {

    private static volatile MemberModel instance;
    private final String ACT = "member";

    public static MemberModel get() {

        if (instance == null) {
            synchronized (MemberModel.class) {
                if (instance == null) {
                    instance = new MemberModel();
                }
            }
        }
        return instance;

    }

    public void getData(HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .post(listener);

    }

    public void updateNickname(String nickname,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("nickname",nickname)
                .post(listener);

    }

    /**
     * The caller chooses the field key, but the request name is always "updateByKeyValue". For
     * example, key "gender" with value "1" sends gender=1 under updateByKeyValue, not under
     * updateGender.
     */
    public void updateByKeyValue(String key,String value,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add(key,value)
                .post(listener);

    }

    /**
     * Latitude and longitude arrive as Strings and go out unchanged, so their format is whatever
     * the caller produced.
     */
    public void updateLocation(String latitude,String longitude,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("latitude",latitude)
                .add("longitude",longitude)
                .post(listener);

    }

    /**
     * Sends the current password as old and the new one as password in a single request.
     */
    public void modifyPassword(String old,String password,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("old",old)
                .add("password",password)
                .post(listener);

    }

    public void updateGender(String gender,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("gender",gender)
                .post(listener);

    }

    public void updateUsername(String username,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("username",username)
                .post(listener);

    }

    /**
     * Pairs a mobile with a group_id under ACT "member". This is separate from GroupModel, whose
     * requests carry only group_id, name and sort.
     */
    public void addGroup(String mobile,String groupId,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("mobile",mobile)
                .add("group_id",groupId)
                .post(listener);

    }

}
