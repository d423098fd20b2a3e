/*
 * Drives random changes of the phone ringtone. At boot it starts CallServices, then arms or
 * cancels a repeating alarm to CallRandomAlarmReceiver from "call_ringtone_switch" and
 * "call_random_mode". Otherwise, while the mode is zero, it follows call broadcasts through the
 * static callState: an outgoing-call broadcast sets OFFHOOK, and a RINGING or missing state resets
 * it to RINGING. An IDLE state changes the ringtone only when callState is not OFFHOOK, so the
 * tone changes after incoming calls but not outgoing ones.
 */
package com.selbeto.randtone.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.selbeto.randtone.util.AlarmScheduler;
import com.selbeto.randtone.util.PreferenceUtils;

public class CallReceiver extends BroadcastReceiver {
	
	private Context context;
	/**
	 * Starts as RINGING. An outgoing call sets OFFHOOK, so the IDLE that ends it does not change
	 * the ringtone. Static, because each broadcast gets a new receiver.
	 */
	private static int callState = TelephonyManager.CALL_STATE_RINGING;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			Intent serviceIntent = new Intent(context, CallServices.class);
			Log.d("CallReceiver", "start call service");
			context.startService(serviceIntent);
			
			AlarmManager am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
			boolean getCallTone = PreferenceUtils.getBoolean(this.context, 
					"call_ringtone_switch");
			int interval = PreferenceUtils.getInt(this.context, "call_random_mode", 0);
			
			// Request code 0 and the explicit target make this the same PendingIntent for arming
			// and for cancel.
			PendingIntent sender  = 
			        PendingIntent.getBroadcast(this.context, 0, 
			        		new Intent(this.context, CallRandomAlarmReceiver.class), 0);
			if (getCallTone && interval != 0) {
				am.setRepeating(AlarmManager.RTC, 
						AlarmScheduler.getStartTimeMillis(interval), 
						AlarmScheduler.getIntervalMillis(interval), 
						sender);
			}else {
				am.cancel(sender);
			}
		}else {
			int interval = PreferenceUtils.getInt(this.context, "call_random_mode", 0);
			if (interval == 0) {
				if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
					callState = TelephonyManager.CALL_STATE_OFFHOOK;
				} else {
					// The phone-state extra drives the trace. For example, RINGING, then OFFHOOK,
					// then IDLE changes the tone, whereas NEW_OUTGOING_CALL, then OFFHOOK, then
					// IDLE does not, because callState stays OFFHOOK until the next RINGING.
					String extra = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
					// An OFFHOOK state passes this test but fails the IDLE check below, so it
					// leaves callState unchanged.
					if (extra != null && !extra.equals("RINGING")) {
						if (extra != null && extra.equals(TelephonyManager.EXTRA_STATE_IDLE) && 
								callState != TelephonyManager.CALL_STATE_OFFHOOK) {
							AlarmScheduler.scheduleRandomRingtone(this.context,RingtoneManager.TYPE_RINGTONE);
						}
					} else {
						// Reached for RINGING and also for a null state; both reset callState, so
						// the next IDLE changes the tone.
						callState = TelephonyManager.CALL_STATE_RINGING;
					}
				}
			}
		}
	}

}
