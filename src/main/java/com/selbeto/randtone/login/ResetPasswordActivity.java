/*
 * Password-reset screen. The user enters an email, and the reset button passes it to
 * BmobUser.resetPassword, with results going to ResetPasswordCallback, which also receives the
 * email. A second link opens AboutUsActivity. This activity is the single click listener for both
 * views and tells them apart by view id.
 */
package com.selbeto.randtone.login;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.bmob.v3.BmobUser;

import com.selbeto.randtone.R;
import com.selbeto.randtone.app.BaseActivity;
import com.selbeto.randtone.settings.AboutUsActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * 忘记密码界面
 */
public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {
    private EditText emailInput;
    private TextView aboutLink;
    private Button resetButton;

    @Override
    public void onClick(View v) {
        // Dispatch depends on R.id.aboutLink and R.id.resetButton matching the views registered in
        // onCreate. Any other id falls through with no action.
        switch (v.getId()) {
        case R.id.aboutLink:
            Intent intent = new Intent(this, AboutUsActivity.class);
            startActivity(intent);
            break;
        case R.id.resetButton:
            String email = emailInput.getText().toString();
            // Only emptiness is checked here. Unlike login and registration, there is no network
            // check and no progress dialog.
            if (TextUtils.isEmpty(email)) {
                // 邮箱为空
                showMessage(R.string.email_empty);
            } else {
                BmobUser.resetPassword(this, email, new ResetPasswordCallback(this, email));
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password);

        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bar_bg));
        actionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.drawable.bar_sp_bg));

        actionBar.setDisplayShowHomeEnabled(false);
        // 初始化用户界面控件
        emailInput = (EditText) findViewById(R.id.resetEmailInput);
        aboutLink = (TextView) findViewById(R.id.aboutLink);
        resetButton = (Button) findViewById(R.id.resetButton);

        aboutLink.setOnClickListener(this);
        resetButton.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this); // 统计时长
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this); // 统计时长
    }
}
