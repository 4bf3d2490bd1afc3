/*
 * Client-side row of the conversation list, filled through setters rather than by Gson. info is an
 * untyped Object, cast according to what sign names. time holds formatted text, for example from
 * TimeUtil.format, not a timestamp, so it cannot be ordered numerically without parsing.
 */
package top.norbetia.ptdx.bean;

/**
 * 会话列表的一项（只在本地使用）：sign 是用户名或群组 ID，info 是对应的 UserInfo 或 GroupInfo，
 * time 形如 "yyyy-MM-dd HH:mm"。
 */
public class MessageListBean {

    private String sign = "";
    /**
     * Stays null until setInfo is called; the other fields start as empty strings.
     */
    private Object info;
    private String name = "";
    private String message = "";
    private String time = "";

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

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

}
