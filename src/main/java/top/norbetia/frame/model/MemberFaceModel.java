package top.norbetia.frame.model;

import java.io.File;

import top.norbetia.frame.base.HttpListener;
import top.norbetia.frame.help.HttpHelp;

/**
 * @file 表情包操作类
 * MemberFaceModel.java
 */

public class MemberFaceModel {

    /**
     * Volatile so the double-checked get() never hands out a partly constructed instance.
     */
    private static volatile MemberFaceModel instance;
    private final String ACT = "memberFace";

    public static MemberFaceModel get() {

        if (instance == null) {
            synchronized (MemberFaceModel.class) {
                if (instance == null) {
                    instance = new MemberFaceModel();
                }
            }
        }
        return instance;

    }

    public void getList(HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, Thread.currentThread().getStackTrace()[2].getMethodName())
                .post(listener);

    }

    /**
     * Sends the File under the same "image" key that the favorite and dynamic uploads use.
     */
    public void add(File image,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, Thread.currentThread().getStackTrace()[2].getMethodName())
                .add("image",image)
                .post(listener);

    }

}
