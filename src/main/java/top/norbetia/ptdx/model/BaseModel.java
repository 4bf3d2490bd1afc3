/*
 * Sends the account requests for config, captcha, login, password recovery and registration
 * through one shared instance from get(). Each call takes HttpHelp.get(), passes ACT "base" and
 * its own method name to ready, attaches its arguments as named pairs with add, and ends with
 * post(listener), so results come back only through that listener. The methods share no state
 * beyond ACT, and none needs another to be called first.
 */
package top.norbetia.ptdx.model;

import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.help.HttpHelp;

/**
 * @file BaseModel.java
 * 基础模型类
 */

public class BaseModel {

    /**
     * Volatile, so a thread that reads a non-null value in get() also sees the fully built object.
     */
    private static volatile BaseModel instance;
    private final String ACT = "base";

    public static BaseModel get() {

        // The first test skips the lock once the instance exists. The second test, inside the
        // lock, stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (BaseModel.class) {
                if (instance == null) {
                    instance = new BaseModel();
                }
            }
        }
        return instance;

    }

    public void getConfig(String platform,HttpListener listener) {

        // The second value given to ready is this method's own name, read from frame 0 of a new
        // Throwable, not written out. Moving this chain into a helper or lambda changes the name sent.
        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("platform",platform)
                .post(listener);

    }

    public void getCaptcha(String type,String mobile,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("type",type)
                .add("mobile",mobile)
                .post(listener);

    }

    /**
     * registrationId goes out under the key registration_id, because field keys are fixed strings
     * and do not follow the Java parameter names.
     */
    public void memberLogin(String mobile,String password,String registrationId,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("mobile",mobile)
                .add("password",password)
                .add("registration_id",registrationId)
                .post(listener);

    }

    public void memberFindPass(String mobile,String msgId,String captcha,String password,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("mobile",mobile)
                .add("msg_id",msgId)
                .add("captcha",captcha)
                .add("password",password)
                .post(listener);

    }

    public void memberRegister(String mobile,String msgId,String captcha,String password,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("mobile",mobile)
                .add("msg_id",msgId)
                .add("captcha",captcha)
                .add("password",password)
                .post(listener);

    }

}
