/*
 * Each public method builds one request through the shared HttpHelp instance: ready is given the
 * fixed ACT value and the calling method's own name, fields are then added one by one, and post
 * hands the result to the caller's listener. None of the methods returns anything, so a caller
 * sees the outcome only through that listener. The class itself holds no state beyond its lazily
 * created single instance.
 */
package top.norbetia.ptdx.model;

import java.io.File;

import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.help.HttpHelp;

/**
 * @file DynamicModel.java
 * 朋友圈模型类
 */

public class DynamicModel {

    /**
     * Volatile is needed for the double-checked locking in get(). Without it, another thread could
     * see the reference before construction finishes.
     */
    private static volatile DynamicModel instance;
    /**
     * ACT is the first argument of every ready call in this class, so changing it moves all of its
     * requests at once.
     */
    private final String ACT = "dynamic";

    /**
     * The class keeps no per-request fields, so every caller on any thread gets the same instance.
     */
    public static DynamicModel get() {

        if (instance == null) {
            synchronized (DynamicModel.class) {
                // Rechecked under the lock so a thread that waited on the monitor does not build a
                // second instance after the first thread finished.
                if (instance == null) {
                    instance = new DynamicModel();
                }
            }
        }
        return instance;

    }

    /**
     * getList and getMine differ in their first field and in the method name read from the stack
     * trace, so neither can be renamed or merged on its own.
     */
    public void getList(String dynamicId,String page,HttpListener listener) {

        // ready must open the chain because it takes ACT and the method name, and post must close
        // it. For example, getList("5", "1", l) sends ready("dynamic", "getList"), then
        // dynamic_id=5 and page=1.
        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("dynamic_id",dynamicId)
                .add("page",page)
                .post(listener);

    }

    /**
     * Same shape as getList, but keyed by mobile instead of dynamic_id.
     */
    public void getMine(String mobile,String page,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("mobile",mobile)
                .add("page",page)
                .post(listener);

    }

    /**
     * like, noLike and delete likewise send only dynamic_id and differ just by method name.
     */
    public void like(String dynamicId,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("dynamic_id",dynamicId)
                .post(listener);

    }

    public void noLike(String dynamicId,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("dynamic_id",dynamicId)
                .post(listener);

    }

    public void delete(String dynamicId,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("dynamic_id",dynamicId)
                .post(listener);

    }

    /**
     * Keyed by commit_id alone, unlike the dynamic_id methods around it.
     */
    public void deleteCommit(String commitId,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("commit_id",commitId)
                .post(listener);

    }

    /**
     * The File goes to HttpHelp.add as is, so how the image is encoded is decided there.
     */
    public void uploadImage(String dynamicId, File image,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("dynamic_id",dynamicId)
                .add("image",image)
                .post(listener);

    }

    /**
     * reply_id is added on every call, including top-level comments. What a null or empty value
     * sends depends on HttpHelp.add.
     */
    public void commit(String dynamicId,String replyId,String content,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("dynamic_id",dynamicId)
                .add("reply_id",replyId)
                .add("content",content)
                .post(listener);

    }

    /**
     * All six fields are always added, so empty location or address values still reach the
     * request.
     */
    public void add(String content,String address,String latitude,String longitude,String power,String from,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("content",content)
                .add("address",address)
                .add("latitude",latitude)
                .add("longitude",longitude)
                .add("power",power)
                .add("from",from)
                .post(listener);

    }

    /**
     * Carries the same trailing fields as add, but it leads with dynamic_id and has no address
     * field.
     */
    public void forward(String dynamicId,String content,String latitude,String longitude,String power,String from,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("dynamic_id",dynamicId)
                .add("content",content)
                .add("latitude",latitude)
                .add("longitude",longitude)
                .add("power",power)
                .add("from",from)
                .post(listener);

    }

    /**
     * Paged by page only, with no id; notifyNewCount below is the same call without any field.
     */
    public void notifyList(String page,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("page",page)
                .post(listener);

    }

    /**
     * The method name is the whole request, so renaming this method changes what is sent.
     */
    public void notifyNewCount(HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .post(listener);

    }

    /**
     * length is a String like every other value here, so any number must be formatted by the
     * caller.
     */
    public void uploadVideo(String dynamicId,File video,String length,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("dynamic_id",dynamicId)
                .add("video",video)
                .add("length",length)
                .post(listener);

    }

    /**
     * Keyed by video_id rather than dynamic_id. This class never produces that id, so it must come
     * from elsewhere, for example from a reply the listener receives.
     */
    public void uploadVideoI(String videoId,File image,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("video_id",videoId)
                .add("image",image)
                .post(listener);

    }

}
