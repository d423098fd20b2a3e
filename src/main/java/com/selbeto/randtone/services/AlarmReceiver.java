/*
 * Swaps the alarm ringtone for a random one on every broadcast it is registered for. AlarmServices
 * registers it for both the alarm-alert and the alarm-done actions, so one alarm can trigger two
 * changes.
 */
package com.selbeto.randtone.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.util.Log;

import com.selbeto.randtone.utils.AppUtils;

/**
 * 闹钟提醒消息
 *
 *
 */
public class AlarmReceiver extends BroadcastReceiver {

	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		Log.d("RandTone", "Alarm Receiver:" + intent.getAction());
		AppUtils.changeRingtoneRandomly(
				this.context, RingtoneManager.TYPE_ALARM);
	}

}
