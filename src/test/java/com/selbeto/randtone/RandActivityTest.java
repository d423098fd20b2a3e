/*
 * Checks that the package's launcher intent resolves to RandActivity, that the screen's main rows
 * are visible after setup, and that a destroyed RandActivity has unregistered itself as an
 * accessibility state listener.
 */
package com.selbeto.randtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.selbeto.randtone.ui.RandActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RandActivityTest extends AppTestBase {

    @Test
    public void launcherOpensRandActivityWithItsRows() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.selbeto.randtone");
        assertEquals(RandActivity.class.getName(), launch.getComponent().getClassName());

        RandActivity activity = Robolectric.buildActivity(RandActivity.class, launch).setup().get();
        // Each id is a row the screen must show, so a row left GONE or INVISIBLE fails the
        // visibility check.
        for (int id : new int[]{R.id.call_rand_layout, R.id.wechat_rand_layout, R.id.notification_enable_layout,
                R.id.set_random_method_layout, R.id.tutorials_layout, R.id.layout_my}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void closedMainScreenNoLongerFollowsTheAccessibilityState() {
        ActivityController<RandActivity> main = Robolectric.buildActivity(RandActivity.class).setup();
        main.pause().stop().destroy();
        // removeAccessibilityStateChangeListener returns false when the listener was not
        // registered, so false here shows that destroy already removed the activity.
        assertFalse(app.getSystemService(AccessibilityManager.class).removeAccessibilityStateChangeListener(main.get()));
    }
}
