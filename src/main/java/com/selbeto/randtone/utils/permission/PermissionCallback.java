/*
 * Receives the outcome of a permission request, with the requested permissions in both cases.
 */
package com.selbeto.randtone.utils.permission;

/**
 * 权限申请结果回调
 *
 */
public interface PermissionCallback {
    void onGranted(String[] permission);

    void onDenied(String[] permission);
}
