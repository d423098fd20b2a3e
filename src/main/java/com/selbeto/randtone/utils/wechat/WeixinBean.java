/*
 * Holds the WeChat login replies and has no setters. The fields are named exactly as the reply
 * keys, such as access_token and openid, and any field a reply lacks stays null.
 */
package com.selbeto.randtone.utils.wechat;

/**
 * 微信登录接口的应答：access_token 接口给出 access_token 和 openid，userinfo 接口给出用户资料
 *
 */
public class WeixinBean {
    private String access_token;
    private String openid;
    private String unionid;
    private String nickname;
    private String headimgurl;

    public String getAccess_token() {
        return access_token;
    }

    public String getOpenid() {
        return openid;
    }

    public String getUnionid() {
        return unionid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }
}
