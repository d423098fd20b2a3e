/*
 * Watches accessibility events from the phone and in-call packages and, on a notification state
 * change, sets a random tone of type TYPE_RINGTONE. Each event passes three checks in order. A
 * missing login posts a reminder notification and a toast. The call setting together with the
 * stored status posts a notification instead. The shared CallServices.callEnded flag ends the
 * event early. Only an event that gets past all three changes the tone. attach stores the service
 * both in the base class and in this class's own field.
 */
package com.selbeto.randtone.monitor;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import com.selbeto.randtone.R;
import com.selbeto.randtone.services.CallServices;
import com.selbeto.randtone.services.RandToneService;
import com.selbeto.randtone.services.RandToneSettings;
import com.selbeto.randtone.ui.RandActivity;
import com.selbeto.randtone.utils.AppUtils;
import com.selbeto.randtone.utils.NotificationUtils;
import com.selbeto.randtone.utils.UserPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Reacts to notification changes from the in-call packages and changes the TYPE_RINGTONE tone.
 */
public class CallAppMonitor extends BaseAppMonitor{

	/**
	 * A static list shared by every instance; anything added to it applies to all of them.
	 */
	public static List<String> watchedPackages = new ArrayList<>();

	private RandToneService service;

	static {
		watchedPackages.add("com.android.incallui");
		watchedPackages.add("com.android.phone");
	}

	@Override
	public String getName() {
		// The name is only one of the two packages that getPackageNames reports.
		return "com.android.incallui";
	}

	@Override
	public List<String> getPackageNames() {
		// Callers get the live static list, not a copy.
		return watchedPackages;
	}

	@Override
	public void handleEvent(AccessibilityEvent event) {
		int eventType = event.getEventType();
		// Only notification state changes are acted on; all other event types are ignored.
		if(eventType == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED){
			// Without a login the user gets a notification and a toast pointing at RandActivity,
			// and the ringtone is left unchanged.
			if(!AppUtils.isLoggedIn(getContext())) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClassName(getContext().getPackageName(), RandActivity.class.getName());
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
				// its contents each time.
				PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				NotificationUtils.showNotification(getContext(), getContext().getString(R.string.remind), getContext().getString(R.string.no_login_notify_body), pendingIntent);
				Toast.makeText(getContext(), getContext().getString(R.string.no_login_notify_body),
                        Toast.LENGTH_LONG).show();
				return;
			}

			// Read again on every event, so a change to the setting applies to the next
			// notification.
			boolean callRandEnabled = RandToneSettings.getInstance(getContext()).isCallRandEnabled(getContext());
			// True only when the stored status is exactly "-1"; null or any other value gives
			// false.
			boolean hasPaySuccess = "-1".equals(UserPrefs.getExpireStatus(getContext()));
			// When both are true, a notification with the no_pay text is posted and the event ends
			// without a tone change; a toast appears only on the login branch.
			if(callRandEnabled && hasPaySuccess) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClassName(getContext().getPackageName(), RandActivity.class.getName());
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// This uses the same request code and intent as the login branch, so both
				// notifications share one PendingIntent and open RandActivity.
				PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				NotificationUtils.showNotification(getContext(), getContext().getString(R.string.remind), getContext().getString(R.string.no_pay_notify_body), pendingIntent);
				return;
			}

			// the call receiver has already handled this call
			if(CallServices.callEnded){
				// Reached when the static flag on CallServices is true; this class only reads that
				// flag.
				Log.d("RandTone", "call receiver had effect.");
				return;
			}

			// WechatAppMonitor passes TYPE_NOTIFICATION for its package.
			AppUtils.changeRingtoneRandomly(getContext(), RingtoneManager.TYPE_RINGTONE);
		}
	}

	@Override
	public void attach(RandToneService service) {
		super.attach(service);
		this.service = service;
	}

	@Override
	public void release() {

	}
}
