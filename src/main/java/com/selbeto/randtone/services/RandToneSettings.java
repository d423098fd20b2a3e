/*
 * Process-wide singleton over the saved preferences for call, WeChat and alarm ringtone changes
 * and for the persistent notification. It keeps no state of its own: every getter and setter goes
 * straight to SettingsUtils with the context passed in, so the values read are always current.
 */
package com.selbeto.randtone.services;

import android.content.Context;

import com.selbeto.randtone.utils.SettingsUtils;

/**
 * 系统设置入口，用户偏好设置：是否按来电、微信、闹钟更换铃声，以及是否显示常驻通知。
 *
 */
public class RandToneSettings {

	private static RandToneSettings instance;

	private RandToneSettings(Context context) {

	}

	/**
	 * Synchronized so that concurrent first calls create a single instance. The context given here
	 * is not kept.
	 */
	public static synchronized RandToneSettings getInstance(Context context) {
		if (instance == null) {
			instance = new RandToneSettings(context.getApplicationContext());
		}
		return instance;
	}

	public void setCallRandEnabled(Context context, boolean enable) {
		SettingsUtils.saveBoolean(context, "KEY_ENABLE_CALL_RAND", enable);
	}

	public void setWechatRandEnabled(Context context, boolean enable) {
		SettingsUtils.saveBoolean(context, "KEY_ENABLE_WECHAT_RAND", enable);
	}

	public boolean isCallRandEnabled(Context context) {
		return SettingsUtils.getBoolean(context, "KEY_ENABLE_CALL_RAND", false);
	}

	public void setAlarmRandEnabled(Context context, boolean enable) {
		SettingsUtils.saveBoolean(context, "KEY_ENABLE_ALARM_RAND", enable);
	}

	public boolean isWechatRandEnabled(Context context) {
		return SettingsUtils.getBoolean(context, "KEY_ENABLE_WECHAT_RAND", false);
	}

	public void setNotificationEnabled(Context context, boolean enable) {
		SettingsUtils.saveBoolean(context, "KEY_NOTIFICATION_ENABLE", enable);
	}

	public boolean isAlarmRandEnabled(Context context) {
		return SettingsUtils.getBoolean(context, "KEY_ENABLE_ALARM_RAND", false);
	}

	/**
	 * The three mode switches default to false, but this notification switch defaults to true.
	 */
	public boolean isNotificationEnabled(Context context) {
		return SettingsUtils.getBoolean(context, "KEY_NOTIFICATION_ENABLE", true);
	}

}
