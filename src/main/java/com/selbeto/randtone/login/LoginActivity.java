/*
 * Entry login screen. onCreate initialises the Bmob SDK and the ad SDK, then either jumps straight
 * to RandToneActivity when a user is already cached, or wires up the form and may show prompt
 * dialogs. onClick dispatches on which view was tapped: register opens RegisterActivity for a
 * result, skip goes to the main screen, and forgot-password opens ResetPasswordActivity. Login
 * passes the typed username and password to User.login, and results come back through callback
 * objects that hold this activity.
 */
package com.selbeto.randtone.login;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.bmob.v3.Bmob;

import com.selbeto.randtone.R;
import com.selbeto.randtone.app.BaseActivity;
import com.selbeto.randtone.app.RandToneApplication;
import com.selbeto.randtone.b.AlarmScheduler;
import com.selbeto.randtone.b.NetworkUtils;
import com.selbeto.randtone.b.PreferenceUtils;
import com.umeng.analytics.MobclickAgent;

import net.youmi.android.AdManager;

/**
 * 登录Activity
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Read from the launching Intent in onCreate, and 0 when the extra is absent. It is only set
     * on the not-logged-in path.
     */
    int startMode;
    private EditText usernameInput;
    private EditText passwordInput;
    private Button loginButton;
    private Button skipButton;
    private TextView registerLink;
    private TextView forgotPasswordLink;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode 1 counts as a completed registration: the cached current user is flagged
        // as having logged in, and the flag is pushed to the backend through UpdateLoginCallback.
        // Other codes, including a back-press cancel (0), pass through untouched.
        if (resultCode == 1) {
            // 注册成功
            User user = User.getCurrentUser(LoginActivity.this, User.class);
            user.setLogin(true);
            user.update(this, new UpdateLoginCallback(this));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity against the stored fields. Those fields are assigned only
        // on the not-logged-in branch of onCreate, which is also the only branch that registers
        // this listener.
        if (v == registerLink) {
            Intent registerIntent = new Intent(LoginActivity.this, RegisterActivity.class);
            startActivityForResult(registerIntent, 0);
        } else if (v == skipButton) {
            startMainActivity(LoginActivity.this);
            finish();
        } else if (v == forgotPasswordLink) {
            Intent toIntent = new Intent(LoginActivity.this, ResetPasswordActivity.class);
            startActivity(toIntent);
        } else if (v == loginButton) {
            // The network is checked before the fields, so offline the user sees the network error
            // even when the fields are empty.
            if (!NetworkUtils.isNetworkAvailable(LoginActivity.this)) {
                // 网络异常
                showMessage(R.string.network_error);
            } else {
                // 网络正常
                String username = usernameInput.getText().toString();
                String password = passwordInput.getText().toString();
                if (TextUtils.isEmpty(username)) {
                    // 用户名为空
                    showMessage(R.string.username_empty);
                } else if (TextUtils.isEmpty(password)) {
                    // 密码为空
                    showMessage(R.string.password_empty);
                } else {
                    // The dialog cannot be closed by touching outside it. The dialog and the typed
                    // password are handed to LoginCallback, and nothing in this method dismisses
                    // the dialog.
                    final ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this);
                    progressDialog.setMessage("");
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                    User bu2 = new User();
                    // 登录操作
                    bu2.setUsername(username);
                    bu2.setPassword(password);
                    bu2.login(this, new LoginCallback(this, progressDialog, password));
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        // 初始化bmob
        Bmob.initialize(this, "");
        // 初始化广告
        AdManager.getInstance(this).init(AlarmScheduler.decode(""),
                AlarmScheduler.decode(""), false);
        // This runs after Bmob.initialize above. A user who is already logged in never sees this
        // screen, and finish removes it from the back stack.
        if (RandToneApplication.isLoggedIn()) {
            startMainActivity(LoginActivity.this);
            finish();
        } else {
            // 未登录
            ActionBar actionBar = getActionBar();
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bar_bg));
            actionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.drawable.bar_sp_bg));
            // The action bar is styled and then hidden, so the login screen shows no action bar.
            actionBar.hide();

            // 初始化用户界面控件
            usernameInput = (EditText) findViewById(R.id.usernameInput);
            passwordInput = (EditText) findViewById(R.id.passwordInput);

            loginButton = (Button) findViewById(R.id.loginButton);
            skipButton = (Button) findViewById(R.id.skipButton);

            registerLink = (TextView) findViewById(R.id.registerButton);
            forgotPasswordLink = (TextView) findViewById(R.id.resetButton);

            loginButton.setOnClickListener(this);
            skipButton.setOnClickListener(this);
            registerLink.setOnClickListener(this);
            forgotPasswordLink.setOnClickListener(this);
            startMode = getIntent().getIntExtra("", 0);

            boolean hasReceiver = PreferenceUtils.getBoolean(this, "");
            // When the stored flag is true, a prompt is shown with buttons handled by the
            // GuideDialog listeners. The result of create() is discarded, and show() builds and
            // displays its own dialog.
            if (hasReceiver) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.prompt);
                builder.setMessage(R.string.nofish_prompt);
                builder.setPositiveButton(R.string.dialog_confirm, new GuideDialogPositiveListener(this));
                builder.setNegativeButton(R.string.cancel, new GuideDialogNegativeListener(this));

                builder.create();
                builder.show();
            }

            boolean isVipProduct = VipUtils.isVipProduct();
            // This check is independent of the previous dialog, so both prompts can appear in the
            // same onCreate, with this one on top.
            if (isVipProduct) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.prompt);
                builder.setMessage(R.string.vip_prompt);
                builder.setPositiveButton(R.string.dialog_confirm, new VipDialogPositiveListener(this));
                builder.setNegativeButton(R.string.cancel, new VipDialogNegativeListener(this));

                builder.create();
                builder.show();
            }

        }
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
