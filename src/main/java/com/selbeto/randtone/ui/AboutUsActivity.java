/*
 * Shows an about screen with two contact buttons and a long-pressable image. Each button copies a
 * string resource to the clipboard and then launches an installed app by its package id
 * (com.tencent.mobileqq or com.tencent.mm). A button is hidden when its package is absent. A long
 * press on the image saves a bundled drawable as a JPEG in external storage, asks the media
 * scanner to index it, shows an instruction toast and tries to launch com.tencent.mm. All view
 * lookups happen in initViews, so it must run after setContentView.
 */
package com.selbeto.randtone.ui;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.selbeto.randtone.R;
import com.selbeto.randtone.base.BaseActivity;
import com.selbeto.randtone.utils.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AboutUsActivity extends BaseActivity {
	
	private Button qqButton;
	private Button wechatButton;
	private ImageView vsImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		
		initViews();
	}

	@Override
	public void initViews() {
		super.initViews();
		
		// titleView and backButton are inherited from BaseActivity rather than looked up here.
		titleView.setText(R.string.about_us_title);
		backButton.setVisibility(View.VISIBLE);
		
		qqButton = (Button)findViewById(R.id.qq_btn);
		qqButton.setOnClickListener(this);
		// Hiding the button when the package is missing is what keeps the unchecked launch intent
		// in onClick from being null in normal use.
		if (!AppUtils.isPackageInstalled(this, "com.tencent.mobileqq")) {
			qqButton.setVisibility(View.GONE); 
		}
		
		wechatButton = (Button)findViewById(R.id.wechat_btn);
		wechatButton.setOnClickListener(this);
		if (!AppUtils.isPackageInstalled(this, "com.tencent.mm")) {
			wechatButton.setVisibility(View.GONE);
		}
		
		vsImageView = (ImageView) findViewById(R.id.vs_img);
		vsImageView.setOnLongClickListener(vsLongClickListener);
	}
	
	View.OnLongClickListener vsLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (v.getId() == R.id.vs_img) {
				// Only the image id triggers the save, but the toast and the app launch below run
				// for any view this listener is attached to.
				saveImageToGallery(R.drawable.ic_vs);
			}
			Toast.makeText(AboutUsActivity.this, "打开扫一扫，点击右上角三点按钮，从相册选取二维码选中图片即可关注", Toast.LENGTH_LONG).show();
			try {
				// getLaunchIntentForPackage returns null when the package is not installed; the
				// NullPointerException from setAction lands in the catch and shows the install
				// toast.
				Intent intent = getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
				intent.setAction(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(AboutUsActivity.this, "请先安装微信", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
			// Returning false reports the long press as not consumed.
			return false;
		}
	};
	
	private void saveImageToGallery(int imageResId) {
		// Without mounted storage nothing is saved, yet the caller still shows the toast and opens
		// the app.
		if(!AppUtils.isSdCardMounted()) return;
		
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), imageResId);
		// The name is the current epoch milliseconds plus .jpg, so each save normally gets a new
		// file.
		File file = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".jpg");
		try {
			if (!file.exists() || file.isDirectory()) {
				file.createNewFile();
			}
			try (FileOutputStream fos = new FileOutputStream(file)) {
				// Quality 100 is the highest JPEG setting; the try-with-resources closes the
				// stream even if compress throws.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
			}
			
			Uri uri = Uri.parse("file:///" + file.getAbsolutePath());
			// The scan broadcast is what makes the saved file show up in gallery apps.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void navigateBack() {
		super.navigateBack();
		onBackPressed();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.qq_btn:
			// The text is copied before launching, so it is ready to paste once the other app
			// opens.
			ClipboardManager qqClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			qqClipboardManager.setText(getString(R.string.qq_group));
			Toast.makeText(this, R.string.copy_qq_group_text, Toast.LENGTH_LONG).show();
			
			intent = getPackageManager().getLaunchIntentForPackage("com.tencent.mobileqq");
			intent.setAction(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		case R.id.wechat_btn:
			ClipboardManager wechatClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			wechatClipboardManager.setText(getString(R.string.wechat_text));
			Toast.makeText(this, R.string.copy_wechat_text, Toast.LENGTH_LONG).show();
			
			intent = getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
			intent.setAction(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		default:
			// Any other id, such as the inherited back button, is handled by BaseActivity.
			super.onClick(v);
			break;
		}
	}
}
