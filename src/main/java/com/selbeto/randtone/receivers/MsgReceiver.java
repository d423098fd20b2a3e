/*
 * Drives random changes of the notification tone. On boot completion it starts MsgServices, then
 * reads "msg_ringtone_switch" and "msg_random_mode". With both set it arms a repeating RTC alarm
 * that fires MsgRandomAlarmReceiver; otherwise it cancels that alarm. Any other broadcast calls
 * AlarmScheduler.scheduleRandomRingtone with TYPE_NOTIFICATION, but only while the mode is zero.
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

public class MsgReceiver extends BroadcastReceiver {
	
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			Intent serviceIntent = new Intent(context, MsgServices.class);
			Log.d("MsgReceiver", "start msg service");
			context.startService(serviceIntent);
			
			AlarmManager am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
			boolean getMsgTone = PreferenceUtils.getBoolean(this.context, 
					"msg_ringtone_switch");
			int interval = PreferenceUtils.getInt(this.context, "msg_random_mode", 0);
			
			// Arm and cancel use this same PendingIntent (request code 0, explicit target), so
			// cancel removes what setRepeating set.
			PendingIntent sender  = 
			        PendingIntent.getBroadcast(this.context, 0, 
			        		new Intent(this.context, MsgRandomAlarmReceiver.class), 0);
			if (getMsgTone && interval != 0) {
				am.setRepeating(AlarmManager.RTC, 
						AlarmScheduler.getStartTimeMillis(interval), 
						AlarmScheduler.getIntervalMillis(interval), 
						sender);
			}else {
				am.cancel(sender);
			}
		}else {
			int interval = PreferenceUtils.getInt(this.context, "msg_random_mode", 0);
			// A non-zero mode means the repeating alarm changes the tone, so this broadcast is
			// ignored.
			if (interval == 0) {
				AlarmScheduler.scheduleRandomRingtone(this.context,RingtoneManager.TYPE_NOTIFICATION);
			}
		}
	}

}
