/*
 * Application subclass that publishes itself in the static instance field during onCreate. This
 * lets isLoggedIn ask BmobUser for the cached current user without a caller-supplied Context.
 */
package com.selbeto.randtone.app;

import android.app.Application;

import cn.bmob.v3.BmobUser;

/**
 * 随心铃声盒应用
 */

public class RandToneApplication extends Application {

    // 持有该Application的实例
    public static RandToneApplication instance;

    /**
     * 判读是否登录了账号
     */
    public static boolean isLoggedIn() {
        if (BmobUser.getCurrentUser(RandToneApplication.instance) != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
