/*
 * Shows a static version screen: it inflates its layout, sets the title, shows the inherited back
 * button, and makes navigateBack fall through to onBackPressed.
 */
package com.selbeto.randtone.ui;

import android.os.Bundle;
import android.view.View;

import com.selbeto.randtone.R;
import com.selbeto.randtone.base.BaseActivity;

public class CheckUpdateActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_update);
		
		initViews();
	}
	
	@Override
	public void initViews() {
		super.initViews();
		
		titleView.setText(R.string.version_title);
		backButton.setVisibility(View.VISIBLE);
	}

	@Override
	protected void navigateBack() {
		super.navigateBack();
		onBackPressed();
	}
}
