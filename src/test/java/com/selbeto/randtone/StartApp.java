/*
 * Runs under native graphics mode so View.draw produces real pixels. start owns an ApiServer for
 * its whole run and stops it in finally, even when the launch throws. After the looper is idled,
 * print walks the decor view depth-first and screenshot draws the same view.
 */
package com.selbeto.randtone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selbeto.randtone.utils.SettingsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import server.ApiServer;

/**
 * Starts the app the way the launcher does, for a person to look at (README: "Start the app"):
 * the server stand-in on a free loopback port with the app's setting pointed at it, the launcher
 * activity from the manifest created and resumed, its texts and switch states printed and a PNG
 * of the screen written to target/screen.png. Not part of the test command; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system choose a free port; baseUrl reads the bound one back. The 7 is
        // the trial length in days.
        ApiServer server = new ApiServer(0, 7);
        server.start();
        try {
            // Saved before the activity is built, so the first requests of the launched screen
            // already go to this server.
            SettingsUtils.saveString(RuntimeEnvironment.getApplication(), "api_base_url", server.baseUrl());
            // The launcher is taken from the manifest rather than named. If the package has no
            // launcher activity this gives null and the next line throws.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // asSubclass throws ClassCastException if the named class is not an Activity.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            Thread.sleep(500); // the server's answers arrive on OkHttp's threads
            // Advances the paused main looper's clock by 500 ms, so that callbacks posted by the
            // replies run before the tree is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

            System.out.println("== " + launch.getComponent().flattenToShortString());
            print(activity.getWindow().getDecorView());
            screenshot(activity.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    /**
     * An invisible view returns before the recursion, so its whole subtree is left out. CheckBox
     * is tested before TextView because it is a TextView subclass and would otherwise print as
     * plain text. Empty TextViews print nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof CheckBox) {
            System.out.println("   [" + (((CheckBox) view).isChecked() ? "x" : " ") + "] switch");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Any failure, including opening the file or a zero-sized root that createBitmap rejects,
     * prints a line instead of failing the run. LinkageError covers a native graphics library that
     * cannot be loaded.
     */
    private static void screenshot(View root) {
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("== screen written to target/screen.png");
        } catch (Exception | LinkageError e) {
            System.out.println("== no PNG: Robolectric's graphics are not available here (" + e + ")");
        }
    }
}
