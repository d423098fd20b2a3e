/*
 * Handles the repeating broadcast that CallReceiver arms at boot for call ringtones. When
 * "call_random_mode" is non-zero, it calls AlarmScheduler.scheduleRandomRingtone with
 * TYPE_RINGTONE; when the mode is zero, it does nothing.
 */
package com.selbeto.randtone.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import com.selbeto.randtone.util.AlarmScheduler;
import com.selbeto.randtone.util.PreferenceUtils;

public class CallRandomAlarmReceiver extends BroadcastReceiver {
	
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		int mode = PreferenceUtils.getInt(this.context, "call_random_mode", 0);
		// A zero mode leaves the change to CallReceiver's call-state handling, so the two paths
		// stay exclusive.
		if (mode != 0) {
			AlarmScheduler.scheduleRandomRingtone(this.context,RingtoneManager.TYPE_RINGTONE);
		}
	}

}
