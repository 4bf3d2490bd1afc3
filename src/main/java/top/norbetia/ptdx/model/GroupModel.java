/*
 * Sends contact group requests to list, add, delete, rename and reorder groups through one shared
 * instance from get(). Each request is built as HttpHelp.get(), then ready with ACT "group" and
 * the calling method's own name, then named fields, then post(listener).
 */
package top.norbetia.ptdx.model;

import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.help.HttpHelp;

/**
 * @file GroupModel.java
 * 联系人分组模型类
 */

public class GroupModel {

    private static volatile GroupModel instance;
    private final String ACT = "group";

    public static GroupModel get() {

        if (instance == null) {
            synchronized (GroupModel.class) {
                if (instance == null) {
                    instance = new GroupModel();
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
     * The chained .add is HttpHelp's field setter, not this method. The request name is still
     * "add", read from this method's own frame.
     */
    public void add(String name,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("name",name)
                .post(listener);

    }

    public void delete(String groupId,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("group_id",groupId)
                .post(listener);

    }

    public void modify(String groupId,String name,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("group_id",groupId)
                .add("name",name)
                .post(listener);

    }

    /**
     * sort is a String, so a numeric position must be formatted by the caller, for example "2".
     */
    public void update(String groupId,String sort,HttpListener listener) {

        HttpHelp.get()
                .ready(ACT, new Throwable().getStackTrace()[0].getMethodName())
                .add("group_id",groupId)
                .add("sort",sort)
                .post(listener);

    }

}
