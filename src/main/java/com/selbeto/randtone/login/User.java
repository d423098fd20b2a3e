/*
 * BmobUser subclass that adds backend fields for VIP status, upgrade date, a logged-in-before
 * flag, a legacy VIP flag and a legacy password. The login package reads and writes them through
 * plain getters and setters before calling update.
 */
package com.selbeto.randtone.login;

import cn.bmob.v3.BmobUser;

/**
 * 继承BmobUser以自定义其它字段，用于保存当前用户的信息。
 */
public class User extends BmobUser {
    private static final long serialVersionUID = 1L;
    private String pwd; // 旧账户注册时储存的密码；注册不再写入明文密码
    /**
     * UserInfoActivity writes this with VipUtils.formatDate using VipUtils.DATE_FORMAT.
     */
    private String buyDate; // 用户升级vip的时间
    private boolean vip; // 是否是vip用户
    private boolean login; // 是否登录过
    private boolean oldVip; // 用于旧版本Vip用户的更新

    public String getBuyDate() {
        return buyDate;
    }

    public String getPwd() {
        return pwd;
    }

    public boolean isLogin() {
        return login;
    }

    public boolean isOldVip() {
        return oldVip;
    }

    public boolean isVip() {
        return vip;
    }

    public void setBuyDate(String buyDate) {
        this.buyDate = buyDate;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    public void setOldVip(boolean oldVip) {
        this.oldVip = oldVip;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

}
