/*
 * Downloads a file, typically an APK, in the background and shows progress in a notification.
 * onStartCommand reads the title, URL and auto-install flag, then starts a DownloadTask thread
 * that checks storage, prepares the folder and calls startDownload, which streams the body to disk
 * through downloadFile. The result is posted to the handler, which on success swaps in a
 * tap-to-install notification and may launch the installer, and on failure shows an error. Both
 * paths stop the service. The fields are shared between the download thread and the handler.
 */
package com.selbeto.randtone.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.selbeto.randtone.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This service is designed for downloads from uncertain network source
 *
 */
public class DownloadService extends Service {

	private boolean autoInstall;

	private String url;

	/**
	 * Replaced on every start by the title extra plus ".apk"; a missing title extra yields
	 * "null.apk".
	 */
	private String fileName = "RandTone";

	private File apkFile;

	private File downloadDir;

	private NotificationManager notificationManager = null;

	private Notification.Builder notificationBuilder = null;

	private PendingIntent pendingIntent = null;

	/**
	 * Runs off the main thread. Both early failures post a failure ticker with auto-cancel and
	 * return before startDownload, without stopping the service.
	 */
	private class DownloadTask implements Runnable {
		@Override
		public void run() {
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationBuilder = new Notification.Builder(DownloadService.this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notificationBuilder.setChannelId("upgrade");
			}
			// The id comes from this builder's identity hash, so concurrent downloads each get
			// their own notification, and the handler reuses the id through msg.arg1.
			int notificationId = System.identityHashCode(notificationBuilder);
			notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
			notificationBuilder.setContentTitle(fileName);
			if (!isStorageMounted()) {
				notificationBuilder.setTicker("下载失败");
				notificationBuilder.setAutoCancel(true);
				notificationManager.notify(notificationId, notificationBuilder.build());
				return;
			}
			downloadDir = new File(Environment.getExternalStorageDirectory(),
					"/RandTone/Download");
			if (!downloadDir.exists() && !downloadDir.mkdirs()) {
				Log.e("RandTone", "failed to create directory");
				notificationBuilder.setTicker("下载失败");
				notificationBuilder.setAutoCancel(true);
				notificationManager.notify(notificationId, notificationBuilder.build());
				return;
			}
			startDownload(notificationId);
		}
	}

	/**
	 * Any existing file with the same name is deleted first, so each run, including a redelivered
	 * start, downloads from scratch.
	 */
	private void startDownload(int notificationId) {
		// 将下载的文件设置路径
		apkFile = new File(downloadDir.getPath(), fileName);
		if (apkFile.exists()) {
			apkFile.delete();
		}
		Intent downloadAction = new Intent(getApplicationContext(), getApplicationContext()
				.getClass());
		pendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId,
				downloadAction, 0);
		notificationBuilder.setTicker("开始下载");
		notificationBuilder.setContentText("0%");
		notificationBuilder.setContentIntent(pendingIntent);
		notificationManager.notify(notificationId, notificationBuilder.build());
		try {
			Message msg = Message.obtain();
			msg.what = 0;
			msg.arg1 = notificationId;
			long fileSize = downloadFile(url, apkFile, notificationId);
			// Success is reported only for a positive byte count, so an empty body posts neither
			// message.
			if (fileSize > 0) {
				handler.sendMessage(msg);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Message msg = Message.obtain();
			msg.what = 1;
			msg.arg1 = notificationId;
			handler.sendMessage(msg);
			showToast("下载地址有错误");
		} catch (Exception e) {
			Message msg = Message.obtain();
			e.printStackTrace();
			msg.what = 1;
			msg.arg1 = notificationId;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Posts the toast through the handler so it runs on the handler's thread, because this is
	 * called from the download thread.
	 */
	private void showToast(final String title) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(getApplicationContext(), title, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	private boolean isStorageMounted() {
		String status = Environment.getExternalStorageState();
		return status.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Starts the installer directly. On Android N and later the file is shared through a
	 * FileProvider whose authority must equal the package name, with read permission granted.
	 * Older versions use a plain file URI.
	 */
	private static void installApk(Context context, File apkFile) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		Uri data;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			data = FileProvider.getUriForFile(context, context.getPackageName(), apkFile);// 给目标应用一个临时授权
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			data = Uri.fromFile(apkFile);
		}
		intent.setDataAndType(data, "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * Builds the same intent as installApk but returns it for a notification's PendingIntent
	 * instead of starting it.
	 */
	private Intent buildInstallIntent(Context context, File apkFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri data;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			data = FileProvider.getUriForFile(context, context.getPackageName(), apkFile);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			data = Uri.fromFile(apkFile);
		}
		intent.setDataAndType(data, "application/vnd.android.package-archive");
		return intent;
	}

	/**
	 * Returns the number of bytes written. It throws on a 404 response or on any I/O failure, and
	 * the finally block closes the connection and both streams either way.
	 */
	public long downloadFile(String httpUrl, File saveFile, int notificationId)
			throws Exception {

		URL url = null;
		HttpURLConnection urlConn = null;
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			url = new URL(httpUrl);
			urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setRequestProperty("User-Agent", "PacificHttpClient");
			urlConn.setConnectTimeout(10000);
			urlConn.setReadTimeout(20000);

			// 获取下载文件大小
			int fileSize = urlConn.getContentLength();
			// Only a 404 is rejected here; other error codes fail later when getInputStream
			// throws.
			if (urlConn.getResponseCode() == 404) {
				throw new Exception("fail!");
			}
			inputStream = urlConn.getInputStream();
			outputStream = new FileOutputStream(saveFile, false);

			// read byte data from network
			byte[] buffer = new byte[1024 * 4];
			int len = 0;
			long totalSize = 0L;
			int loop = 0;
			// write data to local file
			while ((len = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, len);
				totalSize += len;
				// The percentage is computed in long before the cast, so large files do not
				// overflow. An unknown length (-1) gives 0.
				int p = fileSize > 0 ? (int) (totalSize * 100 / fileSize) : 0;
				// Throttles updates: the first chunk always notifies, and after that a chunk
				// notifies only when the percentage exceeds the number of updates so far. Example:
				// 1,000,000 bytes read 4096 at a time notify at 0%, then at 2%, 3% and each
				// percent after. With an unknown size, only the first 0% is ever shown.
				if (loop != 0 && p <= loop) {
					continue;
				}
				loop++;
				notificationBuilder.setContentTitle("正在下载");
				notificationBuilder.setContentText(p + "%");
				notificationBuilder.setContentIntent(pendingIntent);
				notificationManager.notify(notificationId, notificationBuilder.build());
			}
			return totalSize;
		} catch (Throwable thr) {
			throw thr;

		} finally {
			if (urlConn != null) {
				urlConn.disconnect();
			}
			if (inputStream != null) {
				inputStream.close();
			}
			if (outputStream != null) {
				outputStream.close();
			}
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (!isStorageMounted()) {
			Toast toast = Toast.makeText(getApplicationContext(), "存储卡不存在",
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			stopSelf();
		}
	}

	/**
	 * A null intent cancels every notification of the app and stops the service.
	 * START_REDELIVER_INTENT makes the system restart a killed service with the last intent, which
	 * restarts the download.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			fileName = intent.getStringExtra("title_key") + ".apk";
			url = intent.getStringExtra("url_key");
			autoInstall = intent.getBooleanExtra("is_auto_install_key", false);
			Thread thread = new Thread(new DownloadTask());
			thread.start();
		} else {
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
			stopSelf();
		}
		return START_REDELIVER_INTENT;
	}

	/**
	 * Created while the service is constructed on the main thread, so messages and posted
	 * runnables run there. what 0 means success and what 1 means failure, with arg1 as the
	 * notification id.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int notificationId = msg.arg1;
			Notification.Builder notificationBuilder = new Notification.Builder(DownloadService.this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notificationBuilder.setChannelId("upgrade");
			}
			notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
			switch (msg.what) {
				case 0: {// 下载结束，弹出安装界面
					// 弹出安装界面
					Intent intent = buildInstallIntent(getApplicationContext(), apkFile);
					// cancelAll removes the progress notification, and any other notification of
					// this app, before the completion notice is posted under the same id.
					notificationManager.cancelAll();
					pendingIntent = PendingIntent.getActivity(
							DownloadService.this, notificationId, intent, 0);
					notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
					// 设置通知的标题和内容
					notificationBuilder.setContentTitle(fileName);
					notificationBuilder.setContentText("下载完成， 点击安装");
					notificationBuilder.setContentIntent(pendingIntent);
					notificationManager.notify(notificationId, notificationBuilder.build());
					stopSelf();
					if (autoInstall) {
						installApk(getApplicationContext(), apkFile);
					}
					break;
				}
				case 1: {
					// 修改通知栏界面
					notificationBuilder.setContentTitle(fileName);
					notificationBuilder.setContentText("下载失败");
					notificationBuilder.setAutoCancel(true);
					notificationManager.notify(notificationId, notificationBuilder.build());
				}
				// Case 1 has no break and falls through to here, so a failure also stops the
				// service.
				default:
					stopSelf();
					break;
			}
		}
	};
}
