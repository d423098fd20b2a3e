package com.selbeto.randtone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.selbeto.randtone.data.RingtoneDao;
import com.selbeto.randtone.services.CallServices;
import com.selbeto.randtone.utils.AppUtils;
import com.selbeto.randtone.utils.SettingsUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import server.ApiServer;

/**
 * Runs the app's server stand-in on a free loopback port and points the app at it. The app's
 * process-wide singletons and flags outlive a test's Application under Robolectric, so they are
 * reset here the way a new process would start them.
 */
public abstract class AppTestBase {
    protected ApiServer server;
    protected Application app;

    protected int trialDays() {
        return 7;
    }

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field dao = RingtoneDao.class.getDeclaredField("instance");
        dao.setAccessible(true);
        dao.set(null, null);
        AppUtils.changingRingtone = false;
        CallServices.callEnded = false;
        server = new ApiServer(0, trialDays());
        server.start();
        SettingsUtils.saveString(app, "api_base_url", server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (callbacks come from OkHttp's threads). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }
}
