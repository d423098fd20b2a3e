/*
 * Signs the user in with WeChat and closes once login succeeds. initData clears the stored open id
 * each time the screen is created. Tapping the login row sends an authorization request through
 * the WeChat SDK. onResume runs again when the user returns and finishes the activity as soon as
 * AppUtils.isLoggedIn reports true.
 */
package com.selbeto.randtone.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.selbeto.randtone.R;
import com.selbeto.randtone.base.BaseActivity;
import com.selbeto.randtone.utils.AppUtils;
import com.selbeto.randtone.utils.UserPrefs;
import com.selbeto.randtone.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private View wechatLoginLayout;

	private IWXAPI wxApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		initViews();
		initData();
	}

	@Override
	public void initViews() {
		wechatLoginLayout = findViewById(R.id.layout_webchat_login);
		wechatLoginLayout.setOnClickListener(this);
	}

	@Override
	public void initData() {
		super.initData();

		UserPrefs.setOpenId(context, "");
	}

	@Override
	protected void navigateBack() {
		super.navigateBack();
		onBackPressed();
	}

	/**
	 * The same AppUtils.decryptText result is used both to create the API and to register it. When
	 * WeChat is not installed, only a toast is shown and no request is sent.
	 */
	public void loginWithWechat() {
		wxApi = WXAPIFactory.createWXAPI(LoginActivity.this, AppUtils.decryptText(WXEntryActivity.appId), true);
		wxApi.registerApp(AppUtils.decryptText(WXEntryActivity.appId));
		if (wxApi != null && wxApi.isWXAppInstalled()) {
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "wechat_sdk_demo";
			wxApi.sendReq(req);
		} else {
			Toast.makeText(LoginActivity.this, "请先安装微信", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.layout_webchat_login:
			loginWithWechat();
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		if (AppUtils.isLoggedIn(context)) {
			Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

}
