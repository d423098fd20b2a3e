/*
 * Base activity giving subclasses helpers that post messages and toasts through runOnUiThread, so
 * they can be called from callback threads. It also has a shortcut that opens RandToneActivity
 * with FLAG_ACTIVITY_SINGLE_TOP, so an instance already on top is reused.
 */
package com.selbeto.randtone.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * 基类Activity
 */
public class BaseActivity extends Activity {
    Toast toast;

    /**
     * 显示消息
     */
    public final void showMessage(final int res) {
        runOnUiThread(new ShowMessageRunnable(this, res));
    }

    /**
     * 启动主界面
     */
    public final void startMainActivity(Context context) {
        Intent intent = new Intent(context, RandToneActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * 显示吐司，空字符串不显示
     */
    public final void showToast(String str) {
        // Null and empty strings are dropped here, so no toast Runnable is posted for them.
        if (!TextUtils.isEmpty(str)) {
            runOnUiThread(new ShowToastRunnable(this, str));
        }
    }
}
