/*
 * Robolectric tests of the main screen's exchanges with the server: online parameters copied into
 * settings, an offered upgrade shown as a dialog, then downloaded by DownloadService and announced
 * by a notification, the VIP dialog for an expired user, and the VIP badge for a paid one. Server
 * state is set through server.publishRelease or server.recordPayment before openMainScreen, so the
 * screen's first requests already see it. Results are checked by polling a condition with waitFor
 * rather than asserting straight after setup().
 */
package com.selbeto.randtone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.selbeto.randtone.services.DownloadService;
import com.selbeto.randtone.ui.PayVipActivity;
import com.selbeto.randtone.ui.RandActivity;
import com.selbeto.randtone.utils.AppUtils;
import com.selbeto.randtone.utils.SettingsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest extends AppTestBase {

    private RandActivity openMainScreen() {
        return Robolectric.buildActivity(RandActivity.class).setup().get();
    }

    /**
     * Only the latest AlertDialog is looked at, and only if it is showing and its message matches
     * exactly. Anything else gives null, so the result can serve as a waitFor condition. A later
     * dialog with other text therefore hides an earlier match.
     */
    private static AlertDialog dialogWithMessage(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage().toString()) ? dialog : null;
    }

    @Test
    public void mainScreenStoresTheOnlineParameters() throws Exception {
        openMainScreen();
        waitFor(() -> !SettingsUtils.getString(app, "pay_tips", "").isEmpty());
        assertEquals("1", SettingsUtils.getString(app, "trpay", ""));
        assertEquals("百变铃声公众号", SettingsUtils.getString(app, "wechat_text", ""));
    }

    @Test
    public void offeredUpgradeIsDownloadedAndOffersInstall() throws Exception {
        byte[] apk = "upgrade package".getBytes("UTF-8");
        // One above the installed versionCode, so ApiServer.upgrade offers it (release.versionCode
        // <= current fails): installed 12 gives 13 offered, while an equal code would get "no
        // newer version".
        int newVersion = AppUtils.getVersionCode(app) + 1;
        server.publishRelease(newVersion, "修复来电铃声不随机的问题", false, apk);
        openMainScreen();
        waitFor(() -> dialogWithMessage("修复来电铃声不随机的问题") != null);

        dialogWithMessage("修复来电铃声不随机的问题").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper before the started service is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        // Robolectric only records startService, so the recorded intent is run through a service
        // built here by hand.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);

        File file = new File(Environment.getExternalStorageDirectory(), "RandTone/Download/com.selbeto.randtone_" + newVersion + ".apk");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification[] done = new Notification[1];
        // The one-element array keeps the matching notification, since a lambda cannot assign a
        // local. The content text must match exactly, its spacing included.
        waitFor(() -> (done[0] = shadowOf(notifications).getAllNotifications().stream().filter(
                n -> "下载完成， 点击安装".equals(String.valueOf(shadowOf(n).getContentText()))).findFirst().orElse(null)) != null);
        // The stored file must hold exactly the bytes given to publishRelease, which
        // handleDownload sends unchanged.
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // The installer is let read the package through the FileProvider URI.
        Intent install = shadowOf(done[0].contentIntent).getSavedIntent();
        // The mask checks only that the read-grant bit is set, so other flags may be present too.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void expiredUserGetsTheVipDialogLeadingToPayVip() throws Exception {
        // The user must come out expired: ApiServer.status gives expireStatus "-1" when today is
        // after trialEnd and no payment covers today.
        startServer(-1);
        login("expired-user");
        RandActivity activity = openMainScreen();
        waitFor(() -> dialogWithMessage(app.getString(R.string.pay_desc)) != null);

        dialogWithMessage(app.getString(R.string.pay_desc)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pay;
        // Other activities started along the way are skipped. If PayVipActivity never starts,
        // getNextStartedActivity returns null and the test fails on getComponent.
        do {
            pay = shadowOf(activity).getNextStartedActivity();
        } while (!PayVipActivity.class.getName().equals(pay.getComponent().getClassName()));
    }

    @Test
    public void paidUserGetsTheVipBadge() throws Exception {
        login("paid-user");
        // recordPayment dereferences users.get(openId) with no null check, so the user must
        // already exist on the server; login comes first for that.
        server.recordPayment("paid-user", 365);
        RandActivity activity = openMainScreen();
        // With paidUntil set to today plus 365, ApiServer.status reports "1", which should show
        // img_vip.
        waitFor(() -> activity.findViewById(R.id.img_vip).getVisibility() == View.VISIBLE);
    }
}
