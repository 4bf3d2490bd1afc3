/*
 * Client-side row model for search results and, through FriendLatelyBean, for recent
 * conversations. info is an untyped Object, so readers cast it according to what sign refers to;
 * name, select and show start as empty or false.
 */
package top.norbetia.ptdx.bean;

/**
 * 搜索结果的一项（只在本地使用）：sign 是用户名或群组 ID，info 是对应的 UserInfo 或 GroupInfo。
 */
public class FriendSearchBean {

    private String sign = "";
    /**
     * Stays null, unlike the other fields, until setInfo is called.
     */
    private Object info;
    private String name = "";
    private boolean select = false;
    private boolean show = false;

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public Object getInfo() {
        return info;
    }

    public void setInfo(Object info) {
        this.info = info;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

}
