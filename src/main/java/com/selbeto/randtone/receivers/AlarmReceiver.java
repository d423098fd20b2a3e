/*
 * Reacts to broadcasts for the alarm tone in two ways. On boot completion it starts AlarmServices,
 * then reads the "alarm_ringtone_switch" flag and the "alarm_random_mode" interval. With both set
 * it arms a repeating RTC alarm that fires AlarmRandomAlarmReceiver, and otherwise it cancels that
 * alarm. Every other broadcast calls AlarmScheduler.scheduleRandomRingtone for the alarm type, but
 * only while the mode is zero.
 */
package com.selbeto.randtone.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.util.Log;

import com.selbeto.randtone.util.AlarmScheduler;
import com.selbeto.randtone.util.PreferenceUtils;

public class AlarmReceiver extends BroadcastReceiver {
	
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		/*after boot: start the service and restore the repeating random alarm*/
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			Intent serviceIntent = new Intent(context, AlarmServices.class);
			Log.d("AlarmReceiver", "start alarm service");
			context.startService(serviceIntent);
			
			AlarmManager am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
			boolean getAlarmTone = PreferenceUtils.getBoolean(this.context, 
					"alarm_ringtone_switch");
			int interval = PreferenceUtils.getInt(this.context, "alarm_random_mode", 0);
			
			// The arm and cancel branches share this one PendingIntent, built with request code 0
			// and an explicit intent to AlarmRandomAlarmReceiver, so cancel matches the alarm that
			// setRepeating registers.
			PendingIntent sender  = 
			        PendingIntent.getBroadcast(this.context, 0, 
			        		new Intent(this.context, AlarmRandomAlarmReceiver.class), 0);
			if (getAlarmTone && interval != 0) {
				// RTC does not wake the device; an alarm that comes due while the device sleeps is
				// delivered when it next wakes.
				am.setRepeating(AlarmManager.RTC, 
						AlarmScheduler.getStartTimeMillis(interval), 
						AlarmScheduler.getIntervalMillis(interval), 
						sender);
			}else {
				am.cancel(sender);
			}
		/*any other broadcast changes the ringtone when no random interval is set*/	
		}else {
			int interval = PreferenceUtils.getInt(this.context, "alarm_random_mode", 0);
			// A non-zero mode means the timed alarm owns the change, so the broadcast is ignored
			// here.
			if (interval == 0) {
				AlarmScheduler.scheduleRandomRingtone(this.context,RingtoneManager.TYPE_ALARM);
			}
		}
	}

}
