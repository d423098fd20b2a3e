/*
 * Requests Android runtime permissions. If all of them are already granted, the callback runs at
 * once with the same array. Otherwise the callback is parked in a static map under a fresh UUID
 * key, and PermissionActivity is started with the permissions and that key. getCallback hands a
 * callback back only once.
 */
package com.selbeto.randtone.utils.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 权限申请入口：已有权限时直接回调，否则交给 PermissionActivity 申请，结果按 key 回调
 *
 */
public class PermissionHelper {

    /**
     * A plain HashMap with no locking; each entry stays until getCallback removes it.
     */
    private static final Map<String, PermissionCallback> callbacks = new HashMap<String, PermissionCallback>();

    /**
     * 权限说明对话框的文字，空值使用 PermissionActivity 的默认文字
     */
    public static class PermissionDialogInfo implements Serializable {
        public String title;
        public String message;
        public String negativeText;
        public String positiveText;

        public PermissionDialogInfo(String title, String message, String negativeText, String positiveText) {
            this.title = title;
            this.message = message;
            this.negativeText = negativeText;
            this.positiveText = positiveText;
        }
    }

    public static void requestPermissions(Context context, PermissionCallback callback, String[] permissions,
                                          boolean showDialog, PermissionDialogInfo dialogInfo) {
        if (hasPermissions(context, permissions)) {
            callback.onGranted(permissions);
            return;
        }

        // A random key for each request keeps two requests in flight from sharing one callback
        // slot.
        String key = UUID.randomUUID().toString();
        callbacks.put(key, callback);
        Intent intent = new Intent(context, PermissionActivity.class);
        // NEW_TASK is needed when the context is not an Activity, for example a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("permission", permissions);
        intent.putExtra("key", key);
        // PermissionActivity reads both under the same hidden name, so the dialog info, put last,
        // is the one it finds.
        intent.putExtra("", showDialog);
        intent.putExtra("", dialogInfo);
        context.startActivity(intent);
    }

    /**
     * 取出并移除 key 对应的回调，之后再取为 null
     */
    public static PermissionCallback getCallback(String key) {
        return callbacks.remove(key);
    }

    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package: URI opens this app's own details page in the system settings.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }

    /**
     * An empty array returns true, just as hasPermissions does for an empty permission list.
     */
    public static boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            // Context.checkSelfPermission exists from API 23 on.
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
