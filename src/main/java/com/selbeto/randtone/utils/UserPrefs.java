/*
 * Stores the signed-in user's profile and session values as strings through SettingsUtils, one key
 * per value. Each getter falls back to an empty string, except expiry status, which defaults to
 * "0", and nickname.
 */
package com.selbeto.randtone.utils;

import android.content.Context;

public class UserPrefs
{
		//用户OpenId
    public static String getOpenId(Context context)
    {
        return SettingsUtils.getString(context, "openid", "");
    }

    public static void setOpenId(Context context, String openId)
    {
        // AppUtils.isLoggedIn treats any non-empty value saved here as logged in.
        SettingsUtils.saveString(context, "openid", openId);
    }

		//用户头像
    public static String getHeadImgUrl(Context context)
    {
        return SettingsUtils.getString(context, "headimgurl", "");
    }

    public static void setHeadImgUrl(Context context, String headImgUrl)
    {
        SettingsUtils.saveString(context, "headimgurl", headImgUrl);
    }

		//用户昵称
    public static String getNickName(Context context)
    {
        // With no nickname saved, the current openid is returned instead, or an empty string if
        // that is missing too.
        return SettingsUtils.getString(context, "nickName", getOpenId(context));
    }

    public static void setNickName(Context context, String nickName)
    {
        SettingsUtils.saveString(context, "nickName", nickName);
    }
		//用户过期时间
    public static String getExpiredAt(Context context)
    {
        return SettingsUtils.getString(context, "expiredAt", "");
    }

    public static void setExpiredAt(Context context, String expiredAt)
    {
        SettingsUtils.saveString(context, "expiredAt", expiredAt);
    }

		//用户过期状态
    public static String getExpireStatus(Context context)
    {
        // "0" is also what AppUtils.clearLoginInfo writes back.
        return SettingsUtils.getString(context, "expireStatus", "0");
    }

    public static void setExpireStatus(Context context, String expiredStatus)
    {
        SettingsUtils.saveString(context, "expireStatus", expiredStatus);
    }
		//登录授权
    public static String getToken(Context context)
    {
        return SettingsUtils.getString(context, "token", "");
    }

    public static void setToken(Context context, String token)
    {
        SettingsUtils.saveString(context, "token", token);
    }
}
