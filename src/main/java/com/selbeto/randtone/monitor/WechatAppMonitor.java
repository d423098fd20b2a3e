/*
 * Listens for notification state changes from the packages in watchedPackages and, after the same
 * login and setting checks as CallAppMonitor, sets a random TYPE_NOTIFICATION tone. Events of any
 * other type pass through untouched. The setting and the status are read fresh from
 * RandToneSettings and UserPrefs on each event, so the class keeps no state of its own beyond the
 * attached service.
 */
package com.selbeto.randtone.monitor;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import com.selbeto.randtone.R;
import com.selbeto.randtone.services.RandToneService;
import com.selbeto.randtone.services.RandToneSettings;
import com.selbeto.randtone.ui.RandActivity;
import com.selbeto.randtone.utils.AppUtils;
import com.selbeto.randtone.utils.NotificationUtils;
import com.selbeto.randtone.utils.UserPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Same login and settings checks as CallAppMonitor, but for the package in watchedPackages, using
 * the wechat setting and the TYPE_NOTIFICATION tone.
 */
public class WechatAppMonitor extends BaseAppMonitor{

	/**
	 * Public and static, so every instance shares this one list and any outside code can extend
	 * it.
	 */
	public static List<String> watchedPackages = new ArrayList<>();

	private RandToneService service;

	static {
		watchedPackages.add("com.tencent.mm");  //微信
	}

	@Override
	public String getName() {
		return "com.tencent.mm";
	}

	@Override
	public List<String> getPackageNames() {
		return watchedPackages;
	}

	@Override
	public void handleEvent(AccessibilityEvent event) {
		int eventType = event.getEventType();
		if(eventType == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED){
			// Without a login only a notification and toast are shown; no ringtone change happens.
			if(!AppUtils.isLoggedIn(getContext())) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClassName(getContext().getPackageName(), RandActivity.class.getName());
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Request code 0 with a RandActivity intent equal to CallAppMonitor's, so both
				// monitors update one shared PendingIntent rather than making two.
				PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				NotificationUtils.showNotification(getContext(), getContext().getString(R.string.remind), getContext().getString(R.string.no_login_notify_body), pendingIntent);
				Toast.makeText(getContext(), getContext().getString(R.string.no_login_notify_body),
						Toast.LENGTH_LONG).show();
				return;
			}

			// Read per event, so toggling the wechat setting takes effect on the next
			// notification.
			boolean wechatRandEnabled = RandToneSettings.getInstance(getContext()).isWechatRandEnabled(getContext());
			// Only the exact string -1 counts; a null status gives false.
			boolean hasPaySuccess = "-1".equals(UserPrefs.getExpireStatus(getContext()));
			// When both hold, the no_pay notification is posted and the method returns before any
			// tone change.
			if(wechatRandEnabled && hasPaySuccess) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClassName(getContext().getPackageName(), RandActivity.class.getName());
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				NotificationUtils.showNotification(getContext(), getContext().getString(R.string.remind), getContext().getString(R.string.no_pay_notify_body), pendingIntent);
				return;
			}

			// There is no CallServices check here, so every notification event that passes the
			// checks above changes the ringtone.
			AppUtils.changeRingtoneRandomly(getContext(), RingtoneManager.TYPE_NOTIFICATION);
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
