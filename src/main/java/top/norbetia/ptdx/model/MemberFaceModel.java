/*
 * Lists, uploads and deletes the member's face items through one shared instance from get(). Each
 * call runs HttpHelp.get(), then ready with ACT "memberFace" and the method's own name, then its
 * fields, then post(listener).
 */
package top.norbetia.ptdx.model;

import java.io.File;

import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.help.HttpHelp;

/**
 * @file 表情包操作类
 * MemberFaceModel.java
 */

public class MemberFaceModel {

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
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .post(listener);

    }

    /**
     * Unlike most fields in these models, image is handed to add as a File rather than a String,
     * so HttpHelp's File form of add is the one called.
     */
    public void add(File image,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("image",image)
                .post(listener);

    }

    /**
     * faceId may hold several ids joined by commas, e.g. "3,7".
     */
    public void delete(String faceId,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("face_id",faceId)
                .post(listener);

    }

}
