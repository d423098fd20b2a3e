/*
 * Sign-up screen. The register button gets a RegisterClickListener that holds this activity. The
 * static register method reads the four fields and validates them in a fixed order. Only when
 * every check passes and the network is up does it sign up a new User with username, password and
 * email, sending the outcome to RegisterCallback along with the progress dialog. LoginActivity
 * starts this screen for a result and treats result code 1 as success.
 */
package com.selbeto.randtone.login;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;

import com.selbeto.randtone.R;
import com.selbeto.randtone.app.BaseActivity;
import com.selbeto.randtone.b.NetworkUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 注册
 */
public class RegisterActivity extends BaseActivity {
    Button registerButton;
    EditText usernameInput;
    EditText passwordInput;
    EditText confirmInput;
    EditText emailInput;

    /**
     * 校验输入并注册新用户
     */
    static void register(RegisterActivity activity) {
        String username = activity.usernameInput.getText().toString();
        String password = activity.passwordInput.getText().toString();
        String confirm = activity.confirmInput.getText().toString();
        String email = activity.emailInput.getText().toString();
        // Checks stop at the first failure, so each tap shows one message. For example, an empty
        // username with mismatched passwords reports only username_empty. The email is only tested
        // for emptiness, not format, and the network is checked last.
        if (TextUtils.isEmpty(username)) {
            activity.showMessage(R.string.username_empty);
        } else if (TextUtils.isEmpty(password)) {
            activity.showMessage(R.string.password_empty);
        } else if (!confirm.equals(password)) {
            activity.showMessage(R.string.password_not_match);
        } else if (TextUtils.isEmpty(email)) {
            activity.showMessage(R.string.email_empty);
        } else if (!NetworkUtils.isNetworkAvailable(activity)) {
            activity.showMessage(R.string.network_error);
        } else {
            ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            User user = new User();
            user.setUsername(username);
            user.setPassword(password);
            user.setEmail(email);
            // A progress dialog is shown only on this branch. It is passed to RegisterCallback and
            // is not dismissed here.
            user.signUp(activity, new RegisterCallback(activity, progressDialog));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bar_bg));
        actionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.drawable.bar_sp_bg));

        actionBar.setDisplayShowHomeEnabled(false);
        // 初始化用户界面控件
        usernameInput = (EditText) findViewById(R.id.usernameInput);
        passwordInput = (EditText) findViewById(R.id.passwordInput);
        confirmInput = (EditText) findViewById(R.id.confirmInput);
        emailInput = (EditText) findViewById(R.id.emailInput);
        registerButton = (Button) findViewById(R.id.registerButton);

        registerButton.setOnClickListener(new RegisterClickListener(this));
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
