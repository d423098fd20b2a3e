/*
 * Accessibility service that forwards window events to per-app monitors, one for calls and one for
 * WeChat. onCreate builds each monitor by reflection and attaches it to this service.
 * onAccessibilityEvent hands each event to the monitors whose package list holds the event's
 * package, and onDestroy releases them. On connection it may post a persistent status notification
 * and starts a looping zero-volume asset on a background thread. On interruption or destruction it
 * tells the user the service disconnected.
 */
package com.selbeto.randtone.services;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import com.selbeto.randtone.R;
import com.selbeto.randtone.monitor.AppMonitor;
import com.selbeto.randtone.monitor.CallAppMonitor;
import com.selbeto.randtone.monitor.WechatAppMonitor;
import com.selbeto.randtone.ui.RandActivity;
import com.selbeto.randtone.utils.NotificationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 监听系统微信APP提示音事件
 *
 */
public class RandToneService extends AccessibilityService {

	/**
	 * Each class needs a public no-argument constructor and must implement AppMonitor; any other
	 * class is skipped in onCreate.
	 */
	private static final Class<?>[] monitorClasses = new Class<?>[]{
			CallAppMonitor.class, WechatAppMonitor.class
	};
	private MediaPlayer player;
	private List<AppMonitor> monitors;
	/**
	 * Keyed by getName. A repeated name overwrites the map entry, while both monitors stay in the
	 * list.
	 */
	private HashMap<String, AppMonitor> monitorsByName;
	private static RandToneService instance;

	private void showDisconnectNotice() {
		Intent i = new Intent("android.intent.action.VIEW");
		i.setClassName(getPackageName(), RandActivity.class.getName());
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent
				.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationUtils.showNotification(this, this.getString(R.string.remind),
				this.getString(R.string.service_disconntected), contentIntent);
	}

	private void startPlayer() {
		try {
			player = new MediaPlayer();
			player.setLooping(true);
			player.setVolume(0, 0);
			try (AssetFileDescriptor fd = getAssets().openFd("test.ogg")) {
				if (fd.getFileDescriptor() != null) {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
					player.prepare();
					player.start();
				}
			}
		} catch (Exception e) {
		}
	}

	private void stopPlayer() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}


	@Override
	public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
		// String.valueOf turns a null package name into the text "null" instead of failing.
		String pkgName = String.valueOf(accessibilityEvent.getPackageName());
		// Null before onCreate and after onDestroy, so events arriving then are dropped.
		if (monitors == null || monitors.isEmpty()) {
			return;
		}
		// An event goes to every monitor whose list contains the package, not only the first one.
		for (AppMonitor monitor : monitors) {
			if (monitor.getPackageNames().contains(pkgName)) {
				monitor.handleEvent(accessibilityEvent);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		monitors = new ArrayList();
		monitorsByName = new HashMap();
		for (Class<?> clazz : monitorClasses) {
			try {
				// A failure here is printed and skipped, so one bad monitor does not stop the
				// others from loading.
				Object obj = clazz.newInstance();
				if (obj instanceof AppMonitor) {
					AppMonitor monitor = (AppMonitor) obj;
					monitor.attach(this);
					monitors.add(monitor);
					monitorsByName.put(monitor.getName(), monitor);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (monitorsByName != null) {
			monitorsByName.clear();
		}
		if (monitors != null && !monitors.isEmpty()) {
			for (AppMonitor monitor : monitors) {
				monitor.release();
			}
			monitors.clear();
		}
		// With monitors set to null below, events that still arrive return at the empty check.
		instance = null;
		monitors = null;
		monitorsByName = null;
		showDisconnectNotice();
		stopPlayer();
	}

	@Override
	public void onInterrupt() {
		Toast.makeText(this, R.string.service_disconntected, Toast.LENGTH_SHORT).show();
		showDisconnectNotice();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		instance = this;
		Toast.makeText(this, R.string.service_conntected, Toast.LENGTH_SHORT).show();
		// The notification preference defaults to true, so the notification is shown unless the
		// user turned it off.
		if (RandToneSettings.getInstance(this).isNotificationEnabled(this)) {
			Intent i = new Intent("android.intent.action.VIEW");
			i.setClassName(getPackageName(), RandActivity.class.getName());
			i.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i,
					PendingIntent.FLAG_UPDATE_CURRENT);
			Notification.Builder builder = new
					Notification.Builder(this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				builder.setChannelId("service");
			}
			builder.setContentTitle(this.getString(R.string.app_name));
			builder.setContentText(this.getString(R.string.app_main_text));
			builder.setContentIntent(contentIntent);
			Notification notification = builder.build();
			notification.icon = R.drawable.ic_launcher;
			// FLAG_NO_CLEAR keeps the notification from being removed by clear-all. It is posted
			// under the fixed id 200, so a reconnect replaces it rather than adding another.
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
			NotificationManager nm = (NotificationManager)
					getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(200, notification);
		}
		// 在后台线程中循环播放一段静音音频
		new Thread(new Runnable() {
			@Override
			public void run() {
				startPlayer();
			}
		}).start();
	}
}
