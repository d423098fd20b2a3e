/*
 * At boot, starts the services that match the saved preferences. RandToneService starts when any
 * of call, WeChat or alarm mode is on, CallServices starts for call mode, and AlarmServices starts
 * for alarm mode. With only WeChat enabled, just RandToneService starts.
 */
package com.selbeto.randtone.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 广播接收器。监听系统启动完成广播事件
 *
 */
public class BootCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (RandToneSettings.getInstance(context).isCallRandEnabled(context)
				|| RandToneSettings.getInstance(context).isWechatRandEnabled(context)
				|| RandToneSettings.getInstance(context).isAlarmRandEnabled(context)) {
			context.startService(new Intent(context, RandToneService.class));
		}
		if (RandToneSettings.getInstance(context).isCallRandEnabled(context)) {
			context.startService(new Intent(context, CallServices.class));
		}
		if (RandToneSettings.getInstance(context).isAlarmRandEnabled(context)) {
			context.startService(new Intent(context, AlarmServices.class));
		}
	}

}
