/*
 * Holds a remembered mobile and password pair; both start as empty strings, so the getters return
 * null only after a setter is given null.
 */
package top.norbetia.ptdx.bean;

/**
 * 已登录过的账号（只在本地使用）。
 */
public class AccountBean {

    private String mobile = "";
    private String password = "";

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

}
