/*
 * Drives the storage permission flow under Robolectric. When storage access is not held, the main
 * screen queues a PermissionActivity intent; the tests replay that intent, call
 * onRequestPermissionsResult by hand, and then check the dialog, the started intents and whether
 * the screen is finishing. A grant finishes the screen with no dialog. A denial shows a dialog
 * whose positive button opens the app details settings page and whose negative button finishes the
 * screen. If the permission is already held before the main screen starts, no permission screen is
 * queued at all.
 */
package com.selbeto.randtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.selbeto.randtone.ui.RandActivity;
import com.selbeto.randtone.utils.permission.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest extends AppTestBase {
    /**
     * The one permission every test grants or reports, passed both to the shadow application and
     * as the permissions array of the result callback.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Opens the main screen and returns the permission screen it asked for. */
    private ActivityController<PermissionActivity> requestFromMainScreen() {
        Robolectric.buildActivity(RandActivity.class).setup();
        Intent request = shadowOf(app).getNextStartedActivity();
        // The main screen may queue other activities before the permission screen, so the queue is
        // read until an intent targets PermissionActivity.
        while (request != null && !PermissionActivity.class.getName().equals(request.getComponent().getClassName())) {
            request = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(PermissionActivity.class.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(PermissionActivity.class, request).setup();
    }

    @Test
    public void grantedStoragePermissionClosesThePermissionScreen() {
        ActivityController<PermissionActivity> controller = requestFromMainScreen();
        // The permission is also granted on the shadow application, so the held state agrees with
        // the granted result passed in the next line.
        shadowOf(app).grantPermissions(STORAGE);
        controller.get().onRequestPermissionsResult(64, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});

        assertTrue(controller.get().isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void deniedStoragePermissionOffersSettingsThenReportsDenied() {
        ActivityController<PermissionActivity> controller = requestFromMainScreen();
        controller.get().onRequestPermissionsResult(64, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        // The first queued intent can be the screen's own permission request, which Robolectric
        // records as a started activity with ACTION_REQUEST_PERMISSIONS; it is skipped to reach
        // the settings intent.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(settings.getAction())) {
            settings = shadowOf(controller.get()).getNextStartedActivity();
        }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.selbeto.randtone", settings.getDataString());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void heldStoragePermissionStartsNoPermissionScreen() {
        shadowOf(app).grantPermissions(STORAGE);
        Robolectric.buildActivity(RandActivity.class).setup();
        for (Intent started = shadowOf(app).getNextStartedActivity(); started != null; started = shadowOf(app).getNextStartedActivity()) {
            assertTrue(!PermissionActivity.class.getName().equals(started.getComponent().getClassName()));
        }
    }
}
