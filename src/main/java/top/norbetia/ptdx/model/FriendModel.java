/*
 * Wraps the friend requests behind one shared instance from get(). These cover listing new and
 * current contacts, lookup by mobile or keyword, the apply, agree, refuse, cancel and reply steps,
 * and editing, deleting or changing the power values of a friend. Every method builds its request
 * the same way: HttpHelp.get(), then ready with ACT "friend" and the method's own name, one add
 * per argument, then post(listener). The Java method name is the request name, so renaming a
 * method such as applyAgree changes what is sent.
 */
package top.norbetia.ptdx.model;

import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.help.HttpHelp;

/**
 * @file FriendModel.java
 * 联系人模型类
 */

public class FriendModel {

    /**
     * Built on the first call to get(). Volatile plus the locked second check keep two threads
     * from ending up with different objects.
     */
    private static volatile FriendModel instance;
    private final String ACT = "friend";

    public static FriendModel get() {

        if (instance == null) {
            synchronized (FriendModel.class) {
                if (instance == null) {
                    instance = new FriendModel();
                }
            }
        }
        return instance;

    }

    /**
     * getNew and getList send no fields, so the method name given to ready is the only thing that
     * tells them apart.
     */
    public void getNew(HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .post(listener);

    }

    public void getList(HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .post(listener);

    }

    /**
     * info, search and apply identify the other person by mobile or keyword rather than by the
     * friend_id that the per-friend methods use.
     */
    public void info(String mobile,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("mobile",mobile)
                .post(listener);

    }

    public void search(String keyword,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("keyword",keyword)
                .post(listener);

    }

    /**
     * detailed, applyCancel, applyRefuse and applyDetailed all send just friend_id. They differ
     * only by method name, so none can be folded into a shared helper without changing the name
     * that ready is given.
     */
    public void detailed(String friendId,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("friend_id",friendId)
                .post(listener);

    }

    public void applyCancel(String friendId,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("friend_id",friendId)
                .post(listener);

    }

    public void applyRefuse(String friendId,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("friend_id",friendId)
                .post(listener);

    }

    public void applyDetailed(String friendId,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("friend_id",friendId)
                .post(listener);

    }

    public void applyReply(String friendId,String message,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("friend_id",friendId)
                .add("message",message)
                .post(listener);

    }

    /**
     * Agreeing sends remark, group_id, power and power_see for the new friend in the same request.
     * These are the same four values that apply sends from the requesting side.
     */
    public void applyAgree(String friendId,String remark,String groupId,String power,String powerSee,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("friend_id",friendId)
                .add("remark",remark)
                .add("group_id",groupId)
                .add("power",power)
                .add("power_see",powerSee)
                .post(listener);

    }

    /**
     * Fields are added in a fixed order: mobile, from, message, remark, group_id, power,
     * power_see. Nothing here checks or defaults any argument before add.
     */
    public void apply(String mobile,String from,String message,String remark,String groupId,String power,String powerSee,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("mobile",mobile)
                .add("from",from)
                .add("message",message)
                .add("remark",remark)
                .add("group_id",groupId)
                .add("power",power)
                .add("power_see",powerSee)
                .post(listener);

    }

    /**
     * Changes only remark and group_id. Power settings go through power(), which sends friend_id
     * with power and power_see.
     */
    public void modify(String friendId,String remark,String groupId,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("friend_id",friendId)
                .add("remark",remark)
                .add("group_id",groupId)
                .post(listener);

    }

    /**
     * Reports the name "delete" under ACT "friend". GroupModel.delete reports the same name under
     * "group", so ACT is what separates the two.
     */
    public void delete(String friendId,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("friend_id",friendId)
                .post(listener);

    }

    public void power(String friendId,String power,String powerSee,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("friend_id",friendId)
                .add("power",power)
                .add("power_see",powerSee)
                .post(listener);

    }

}
