/*
 * Shows a product page with one row that opens an external web page. A tap starts an ACTION_VIEW
 * intent for a fixed address and then shows a toast asking the user to choose a browser.
 */
package com.selbeto.randtone.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.selbeto.randtone.R;
import com.selbeto.randtone.base.BaseActivity;

public class OurProductActivity extends BaseActivity implements View.OnClickListener {

	private View luckyMoneyLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.our_product_activity);
		
		initViews();
	}
	
	@Override
	public void initViews() {
		super.initViews();
		titleView.setText(R.string.our_product_title);
		backButton.setVisibility(View.VISIBLE);
		
		luckyMoneyLayout = findViewById(R.id.luckymoney_layout);
		luckyMoneyLayout.setOnClickListener(this);
	}
	
	/**
	 * The title-bar back button behaves like the system Back key.
	 */
	@Override
	protected void navigateBack() {
		super.navigateBack();
		onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.luckymoney_layout:
			Uri uri = Uri.parse("https://apps.example/luckymoney"); 
			Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
			startActivity(intent); 
			Toast.makeText(OurProductActivity.this, "请选择默认浏览器打开", Toast.LENGTH_SHORT).show();
			break;
		}
	}

}
