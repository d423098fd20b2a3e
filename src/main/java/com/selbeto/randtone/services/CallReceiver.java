/*
 * Decides when a call has finished and then randomises the phone ringtone. NEW_OUTGOING_CALL marks
 * the call as outgoing, and a RINGING state marks it as incoming and sets CallServices.callEnded.
 * The IDLE state that follows triggers the change only after the login and payment checks pass.
 * The call state lives in this receiver instance and in that static flag, so the same instance
 * must see the whole call.
 */
package com.selbeto.randtone.services;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.selbeto.randtone.R;
import com.selbeto.randtone.ui.RandActivity;
import com.selbeto.randtone.utils.AppUtils;
import com.selbeto.randtone.utils.NotificationUtils;
import com.selbeto.randtone.utils.UserPrefs;

/**
 * 电话监听器
 *
 */
public class CallReceiver extends BroadcastReceiver {

	private Context context;
	/**
	 * Starts as RINGING, so an IDLE that arrives before any other broadcast is treated as the end
	 * of an incoming call.
	 */
	private int callState = TelephonyManager.CALL_STATE_RINGING;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		if (intent.getAction().equals(
				"android.intent.action.NEW_OUTGOING_CALL")) {
			// 去电
			callState = TelephonyManager.CALL_STATE_OFFHOOK;
			return;
		}
		// A null state, like a RINGING one, skips the block below and falls through to mark an
		// incoming call.
		String state = intent.getExtras().getString("state");
		Log.d("RandTone", "state========" + state);
		if (state != null && !state.equals("RINGING")) {
			if (state != null && state.equals("IDLE")) {
				// Example: an outgoing call sets OFFHOOK, so its later IDLE returns here and
				// nothing changes until the next RINGING resets callState.
				if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
					return; // Not need to process
				}
				if (!CallServices.callEnded) {
					Log.d("RandTone", "It is outgoing call.");
					return;
				}
				/*
				 * 若尚未登录，需要提示用户，退出处理程序
				 */
				if (!AppUtils.isLoggedIn(this.context)) {
					Intent i = new Intent("android.intent.action.VIEW");
					i.setClassName(this.context.getPackageName(), RandActivity.class.getName());
					i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					PendingIntent contentIntent = PendingIntent.getActivity(
							this.context, 0, i,
							PendingIntent.FLAG_UPDATE_CURRENT);
					NotificationUtils.showNotification(this.context,
							this.context.getString(R.string.remind), this.context.getString(R.string.no_login_notify_body),
							contentIntent);
					Toast.makeText(
							this.context, this.context.getString(R.string.no_login_notify_body), Toast.LENGTH_LONG).show();
					return;
				}
				/*
				 * 判断用户是否已付费
				 */
				boolean enable = RandToneSettings.getInstance(
						this.context).isCallRandEnabled(this.context);
				String expire = UserPrefs.getExpireStatus(this.context);
				// An expire status of "-1" with call mode on stops here with a reminder
				// notification instead of changing the ringtone.
				if (enable && "-1".equals(expire)) {
					Intent i = new Intent("android.intent.action.VIEW");
					i.setClassName(this.context.getPackageName(), RandActivity.class.getName());
					i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					PendingIntent contentIntent = PendingIntent.getActivity(
							this.context, 0, i,
							PendingIntent.FLAG_UPDATE_CURRENT);
					NotificationUtils
							.showNotification(this.context,
									this.context.getString(R.string.remind), this.context.getString(R.string.no_pay_notify_body),
									contentIntent);
					return;
				}
				AppUtils
						.changeRingtoneRandomly(this.context,
								RingtoneManager.TYPE_RINGTONE);
			}
			// Any other state, such as OFFHOOK while a call is answered, is ignored.
			return;
		}
		callState = TelephonyManager.CALL_STATE_RINGING;
		CallServices.callEnded = true;
	}

}
