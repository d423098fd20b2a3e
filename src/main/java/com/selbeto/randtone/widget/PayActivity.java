/*
 * Shows a pay dialog whose two buttons each show a progress dialog and pass the price and a
 * callback to payClient. The price comes from the "price" preference, default "10". Two static
 * helpers take the activity as their argument: installApk copies an asset to external storage and
 * opens it with the package installer, and queryVipByImei stores pay_status 1 and then queries for
 * records whose imei equals this device's id. onCreate must run before any click, because it
 * creates payClient and progressDialog.
 */
package com.selbeto.randtone.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;

import com.bmob.pay.tool.b_2;
import com.selbeto.randtone.R;
import com.selbeto.randtone.app.BaseActivity;
import com.selbeto.randtone.mode.Vip;
import com.selbeto.randtone.util.PayKeyProvider;
import com.selbeto.randtone.util.SharedPrefsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class PayActivity extends BaseActivity implements OnClickListener{
	/**
	 * Starts at 10 and is replaced at the end of onCreate by the parsed preference; a non-numeric
	 * stored value makes parseDouble throw NumberFormatException.
	 */
	private double price=10;
	ProgressDialog progressDialog;
	Vip vip;
	private View payButton;
	private TextView priceText;
	private View secondPayButton;
	private TextView secondPriceText;
	TextView tipText;
	private b_2 payClient;

	/**
	 * Takes the same steps as the second button's branch in onClick, but calls a instead of b.
	 */
	final void startPayment() {
		progressDialog.setMessage("正在努力加载...");
		progressDialog.show();
		
		payClient.a(price, "", "", new PrimaryPayCallback(this));
	}

	// Copies the given asset to external storage and opens the package installer for it
	static void installApk(PayActivity activity, String fileName) {
		try {
			InputStream input = activity.getAssets().open(fileName);
			File file = new File(Environment.getExternalStorageDirectory() + File.separator + fileName);
			// If the file already exists, createNewFile leaves it in place, and the
			// FileOutputStream then overwrites its contents.
			file.createNewFile();
			FileOutputStream output = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			while (true) {
				int read = input.read(buffer);
				// read returns -1 at the end of the stream; only then are both streams closed and
				// the installer started, so it sees the complete file.
				if (read <= 0) {
					output.close();
					input.close();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(Uri.parse("file://" + file), "application/vnd.android.package-archive");
					activity.startActivity(intent);
					return;
				}
				output.write(buffer, 0, read);
			}
		} catch (Exception e) {
			// A missing asset or an unwritable storage path ends up here, and no installer is
			// started.
			e.printStackTrace();
		}
	}

	// Marks the payment as done and looks up the Vip record for this device
	static void queryVipByImei(PayActivity activity) {
		// pay_status is saved before the query runs, so it is set whatever the query later
		// returns.
		SharedPrefsHelper.saveInt(activity, "pay_status", 1);
		String deviceId = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		BmobQuery query = new BmobQuery();
		query.addWhereEqualTo("imei", deviceId);
		query.findObjects(activity, new VipQueryListener(activity));
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.payButton:
			startPayment();
			break;
		case R.id.secpayButton:
			progressDialog.setMessage("正在努力加载...");
			progressDialog.show();
			payClient.b(price, "", "", new SecondaryPayCallback(this));
			break;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_pay);
		b_2.a(this,PayKeyProvider.getKey(""));
		payClient=new b_2(this);
		
		payButton=findViewById(R.id.payButton);
		payButton.setOnClickListener(this);		
		priceText=(TextView)findViewById(R.id.priceText);
		// Both labels format the raw preference string, so they show the same text that price is
		// parsed from below.
		priceText.setText(getString(R.string.dialog_price,SharedPrefsHelper.getString(this, "price", "10")));
		secondPayButton=findViewById(R.id.secpayButton);
		secondPayButton.setOnClickListener(this);		
		secondPriceText=(TextView)findViewById(R.id.secPriceText);
		secondPriceText.setText(getString(R.string.dialog_second_price,SharedPrefsHelper.getString(this, "price", "10")));
		tipText=(TextView)findViewById(R.id.dialog_text5);
		tipText.setText(R.string.dialog_text5);
		// The dialog is shown and dismissed at once so the field holds a cancelable dialog with
		// its key listener, ready for the show calls in the click handlers.
		progressDialog = ProgressDialog.show(this, null, "正在努力加载...", false, true);
		progressDialog.setOnKeyListener(new ProgressCancelListener(this));
		progressDialog.dismiss();
		price=Double.parseDouble(SharedPrefsHelper.getString(this, "price", "10"));

	}

}
