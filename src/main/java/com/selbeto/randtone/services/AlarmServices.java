/*
 * Runs while alarm mode is on. onCreate registers an AlarmReceiver at top priority for clock alarm
 * broadcasts and starts a looping zero-volume asset on a background thread. onDestroy unregisters
 * the receiver and releases the player.
 */
package com.selbeto.randtone.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

public class AlarmServices extends Service {

	private AlarmReceiver receiver;
	private MediaPlayer player;

	/**
	 * Any failure, including a missing test.ogg asset, is swallowed, and the player is then left
	 * created but not started.
	 */
	private void startPlayer() {
		try {
			player = new MediaPlayer();
			player.setLooping(true);
			player.setVolume(0, 0);
			try (AssetFileDescriptor fd = getAssets().openFd("test.ogg")) {
				if (fd.getFileDescriptor() != null) {
					player.setDataSource(fd.getFileDescriptor(),
							fd.getStartOffset(),
							fd.getLength());
					player.prepare();
					player.start();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Nulling the field makes a second call do nothing.
	 */
	private void stopPlayer() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		receiver = new AlarmReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.alarmclock.ALARM_ALERT");
		filter.addAction("com.android.deskclock.ALARM_ALERT");
		filter.addAction("com.android.deskclock.ALARM_DONE");
		// Priority only affects ordered broadcasts, and the maximum value puts this receiver first
		// among them.
		filter.setPriority(Integer.MAX_VALUE);
		registerReceiver(receiver, filter);
		Log.d("RandTone", "start alarm services.");

		// 在后台线程中循环播放一段静音音频
		new Thread(new Runnable() {
			@Override
			public void run() {
				startPlayer();
			}
		}).start();
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		stopPlayer();
	}
}
