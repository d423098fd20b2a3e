package com.selbeto.randtone.receivers;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

public class MsgServices extends Service{

	private SmsObserver smsObserver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		smsObserver = new SmsObserver(new Handler(), this);
		getContentResolver().registerContentObserver(
				Uri.parse("content://sms"), true, smsObserver);
		
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(smsObserver);
		super.onDestroy();
	}

}
