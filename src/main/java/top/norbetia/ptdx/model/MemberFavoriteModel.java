/*
 * Adds, pages through and deletes favorites through one shared instance from get(). Each request
 * is ready with ACT "memberFavorite" and the method's own name, then fields, then post(listener).
 */
package top.norbetia.ptdx.model;

import java.io.File;

import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.help.HttpHelp;

/**
 * @file MemberFavoriteModel.java
 * 收藏模型类
 */

public class MemberFavoriteModel {

    private static volatile MemberFavoriteModel instance;
    private final String ACT = "memberFavorite";

    public static MemberFavoriteModel get() {

        if (instance == null) {
            synchronized (MemberFavoriteModel.class) {
                if (instance == null) {
                    instance = new MemberFavoriteModel();
                }
            }
        }
        return instance;

    }

    /**
     * Both add overloads report the same name "add", so the fixed type field is what tells them
     * apart. This one sends type "2" with an image file, and the String overload sends type "1"
     * with content.
     */
    public void add(File image,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("type","2")
                .add("image",image)
                .post(listener);

    }

    public void add(String content,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("type","1")
                .add("content",content)
                .post(listener);

    }

    /**
     * page is sent exactly as given. Nothing here starts, bounds or steps the page number.
     */
    public void getList(String page,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("page",page)
                .post(listener);

    }

    public void delete(String favoriteId,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("favorite_id",favoriteId)
                .post(listener);

    }

}
