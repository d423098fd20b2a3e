/*
 * Runs a runtime permission request for a caller and reports the result to a callback that
 * PermissionHelper looks up by key. The launching intent supplies the permissions, the key and the
 * dialog options. The request is made when the activity resumes. If the user refuses and the
 * dialog option is on, a dialog that cannot be cancelled either reports denial or opens the app
 * settings. Every reported outcome finishes the activity.
 */
package com.selbeto.randtone.utils.permission;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.Serializable;

import com.selbeto.randtone.base.BaseActivity;

/**
 * 权限申请页面
 *
 */
public class PermissionActivity extends BaseActivity {

    /**
     * The permissions to request, passed back as they are to the callback; set only when the
     * intent carries the "permission" extra.
     */
    private String[] permissions;
    /**
     * Key used to fetch the callback from PermissionHelper each time a result is reported.
     */
    private String callbackKey;

    /**
     * When true, the next onResume checks or requests. After a request it is cleared, so the
     * following resume only sets it again, and the check runs on the resume after that, for
     * example on return from the settings screen.
     */
    private boolean requesting;
    /**
     * Whether a refusal shows the settings dialog instead of reporting denial at once; true when
     * the intent lacks the extra.
     */
    private boolean showDialog;
    /**
     * Dialog texts; any empty field is replaced by the matching default constant when the dialog
     * is built.
     */
    private PermissionHelper.PermissionDialogInfo dialogInfo;

    private final String defaultTitle = "";
    private final String defaultMessage = "当前应用缺少必要权限。\n \n 请点击 \"设置\"-\"权限\"-打开所需权限。";
    private final String defaultNegativeText = "";
    private final String defaultPositiveText = "";

    /**
     * 申请权限
     *
     */
    private void requestPermission(String[] permission) {
        // Runtime requests exist only from API 23 (M). On older devices the call is skipped, so
        // onRequestPermissionsResult is not reached from here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The same request code is matched in onRequestPermissionsResult, so the two must
            // change together.
            requestPermissions(permission, 64);
        }
    }

    /**
     * 权限申请没有同意
     *
     */
    private void showSettingsDialog() {
        // Shown only after a refusal. Because it cannot be cancelled, the user must either report
        // denial or go to the settings screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(TextUtils.isEmpty(dialogInfo.title) ? defaultTitle : dialogInfo.title);
        builder.setMessage(TextUtils.isEmpty(dialogInfo.message) ? defaultMessage : dialogInfo.message);

        builder.setNegativeButton(
                TextUtils.isEmpty(dialogInfo.negativeText) ? defaultNegativeText : dialogInfo.negativeText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyDenied();
                    }
                }
        );
        builder.setPositiveButton(
                TextUtils.isEmpty(dialogInfo.positiveText) ? defaultPositiveText : dialogInfo.positiveText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Does not finish, so that onResume can check the permissions again when
                        // the user comes back.
                        PermissionHelper.openAppSettings(PermissionActivity.this);
                    }
                }
        );
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * 没有同意权限
     *
     */
    private void notifyDenied() {
        // When no callback is registered under the key, nothing is reported, but the activity
        // still finishes.
        PermissionCallback callback = PermissionHelper.getCallback(callbackKey);
        if (callback != null) {
            callback.onDenied(permissions);
        }
        finish();
    }

    /**
     * 同意权限
     *
     */
    private void notifyGranted() {
        PermissionCallback callback = PermissionHelper.getCallback(callbackKey);
        if (callback != null) {
            callback.onGranted(permissions);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the "permission" extra there is nothing to request. The activity closes,
        // requesting stays false and the other fields stay null.
        if (getIntent() != null && getIntent().hasExtra("permission")) {
            requesting = true;
            permissions = getIntent().getStringArrayExtra("permission");
            callbackKey = getIntent().getStringExtra("key");
            showDialog = getIntent().getBooleanExtra("", true);
            // A missing dialog info is replaced by one built from the defaults, so
            // showSettingsDialog has a dialogInfo on this path.
            Serializable serializable = getIntent().getSerializableExtra("");
            if (serializable != null) {
                dialogInfo = (PermissionHelper.PermissionDialogInfo) serializable;
            } else {
                dialogInfo = new PermissionHelper.PermissionDialogInfo(
                        defaultTitle,
                        defaultMessage,
                        defaultNegativeText,
                        defaultPositiveText
                );
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        PermissionHelper.getCallback(callbackKey);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant counts only if the code matches, every result is granted and a new check agrees.
        // Any other outcome, including another request code, is treated as a refusal.
        if (requestCode == 64 && PermissionHelper.allGranted(grantResults) && PermissionHelper.hasPermissions(this, permissions)) {
            notifyGranted();
        } else if (showDialog) {
            showSettingsDialog();
        } else {
            notifyDenied();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (requesting) {
            if (PermissionHelper.hasPermissions(this, permissions)) {
                notifyGranted();
            } else {
                requestPermission(permissions);
                requesting = false;
            }
        } else {
            requesting = true;
        }
    }

}
