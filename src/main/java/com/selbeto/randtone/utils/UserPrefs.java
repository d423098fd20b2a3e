package com.selbeto.randtone.utils;

import android.content.Context;

/**
 * Every field is a string in the shared "settings" file via SettingsUtils. Empty string means
 * unset.
 */
public class UserPrefs
{
		//用户OpenId
    public static String getOpenId(Context paramContext)
    {
        return SettingsUtils.getString2(paramContext, "openid", "");
    }

    public static void setOpenId(Context paramContext, String openId)
    {
        SettingsUtils.saveString(paramContext, "openid", openId);
    }

		//用户头像
    public static String getHeadImgUrl(Context paramContext)
    {
        return SettingsUtils.getString2(paramContext, "headimgurl", "");
    }

    public static void setHeadImgUrl(Context paramContext, String headImgUrl)
    {
        SettingsUtils.saveString(paramContext, "headimgurl", headImgUrl);
    }

		//用户昵称
    public static String getNickName(Context paramContext)
    {
        // Falls back to the openid when no nickname has been saved.
        return SettingsUtils.getString2(paramContext, "nickName", getOpenId(paramContext));
    }

    public static void setNickName(Context paramContext, String nickName)
    {
        SettingsUtils.saveString(paramContext, "nickName", nickName);
    }
		//用户过期时间
    public static String getExpiredAt(Context paramContext)
    {
        return SettingsUtils.getString2(paramContext, "expiredAt", "");
    }

    public static void setExpiredAt(Context paramContext, String expiredAt)
    {
        SettingsUtils.saveString(paramContext, "expiredAt", expiredAt);
    }

		//用户过期状态
    public static String getExpireStatus(Context paramContext)
    {
        // Defaults to "0", the same value clearLoginInfo writes.
        return SettingsUtils.getString2(paramContext, "expireStatus", "0");
    }

    public static void setExpireStatus(Context paramContext, String expiredStatus)
    {
        SettingsUtils.saveString(paramContext, "expireStatus", expiredStatus);
    }
		//登录授权
    public static String getToken(Context paramContext)
    {
        return SettingsUtils.getString2(paramContext, "token", "");
    }

    public static void setToken(Context paramContext, String token)
    {
        SettingsUtils.saveString(paramContext, "token", token);
    }
}
