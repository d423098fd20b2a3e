/*
 * Shared setup for the app's Robolectric tests. Before each test it gets the current Application,
 * mounts storage, clears the singleton and flags, and starts a new ApiServer whose base URL is
 * saved as api_base_url, so the app's requests go to it. login signs a user up over HTTP and
 * copies the reply into UserPrefs. waitFor polls a condition while pumping the main looper, and
 * the @After method stops the server.
 */
package com.selbeto.randtone;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;
import android.view.accessibility.AccessibilityManager;

import com.selbeto.randtone.data.RingtoneDao;
import com.selbeto.randtone.services.CallServices;
import com.selbeto.randtone.services.RandToneService;
import com.selbeto.randtone.utils.AppUtils;
import com.selbeto.randtone.utils.SettingsUtils;
import com.selbeto.randtone.utils.UserPrefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import server.ApiServer;

/**
 * Runs the app's server stand-in on a free loopback port and points the app at it, on a device
 * whose external storage is mounted. The app's
 * process-wide singletons and flags outlive a test's Application under Robolectric, so they are
 * reset here the way a new process would start them.
 */
public abstract class AppTestBase {
    protected ApiServer server;
    protected Application app;

    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clears RingtoneDao's private static instance by reflection, so getInstance does not hand
        // back the previous test's object.
        Field dao = RingtoneDao.class.getDeclaredField("instance");
        dao.setAccessible(true);
        dao.set(null, null);
        // Both flags start false as in a new process; while callEnded is true, CallAppMonitor
        // skips tone changes.
        AppUtils.changingRingtone = false;
        CallServices.callEnded = false;
        startServer(7);
    }

    /** (Re)starts the server stand-in, whose new users get a trial of this many days. */
    protected void startServer(int trialDays) throws Exception {
        // A test that restarts with other trial days stops the earlier server first, which frees
        // its port.
        if (server != null) {
            server.stop();
        }
        server = new ApiServer(0, trialDays);
        server.start();
        SettingsUtils.saveString(app, "api_base_url", server.baseUrl());
    }

    /** Signs a user up on the server stand-in and stores the login as WechatLoginActivity does. */
    protected void login(String openId) throws Exception {
        // The body is built by string concatenation, so an openId containing quotes or backslashes
        // would produce invalid JSON.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"),
                "{\"openId\":\"" + openId + "\",\"accessToken\":\"at\"}");
        try (Response response = new OkHttpClient().newCall(new Request.Builder()
                .url(server.baseUrl() + "createOrGetUser").post(body).build()).execute()) {
            // Only the reply's message object is read. Its token, expiredAt and expireStatus go
            // into UserPrefs along with the openId.
            JSONObject message = new JSONObject(response.body().string()).getJSONObject("message");
            UserPrefs.setOpenId(app, openId);
            UserPrefs.setToken(app, message.getString("token"));
            UserPrefs.setExpiredAt(app, message.getString("expiredAt"));
            UserPrefs.setExpireStatus(app, message.getString("expireStatus"));
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Turns the app's accessibility service on, as the user does in the system settings. */
    protected void enableAccessibilityService() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.setComponentName(new ComponentName(app, RandToneService.class));
        shadowOf(app.getSystemService(AccessibilityManager.class)).setEnabledAccessibilityServiceList(List.of(info));
    }

    /** Runs the main looper until the condition holds (callbacks come from OkHttp's threads). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of a 10 ms sleep, about ten seconds plus idling time, before it
        // fails.
        for (int i = 0; i < 1000; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
            // Idling after each sleep runs callbacks that other threads posted to the main thread
            // before the condition is tested again.
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("condition not reached");
    }
}
