/*
 * Robolectric tests of the account screens: the main screen's my row, UserInfoActivity, logout,
 * tipping, sharing, AboutUsActivity, PayVipActivity and the pay status check. Each test logs a
 * user in on the ApiServer from AppTestBase, builds a screen, clicks views and checks the next
 * started activity, dialog, toast or stored preference. installApp registers a package with a
 * launcher activity, so code that looks for an app or its launch intent finds it. TrPay is reset
 * to unpaid after every test, so no test inherits a paid answer.
 */
package com.selbeto.randtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.bj.paysdk.utils.TrPay;
import com.selbeto.randtone.ui.AboutUsActivity;
import com.selbeto.randtone.ui.CheckUpdateActivity;
import com.selbeto.randtone.ui.LoginActivity;
import com.selbeto.randtone.ui.OurProductActivity;
import com.selbeto.randtone.ui.PayVipActivity;
import com.selbeto.randtone.ui.RandActivity;
import com.selbeto.randtone.ui.UserInfoActivity;
import com.selbeto.randtone.utils.AppUtils;
import com.selbeto.randtone.utils.SettingsUtils;
import com.selbeto.randtone.utils.UserPrefs;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

    @After
    public void answerUnpaidAgain() {
        TrPay.answerPaidForTest(false);
    }

    /**
     * Registers both the package and a MAIN/LAUNCHER activity named packageName.Launcher, so a
     * package lookup and a launch-intent query both succeed.
     */
    private void installApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(packageName, packageName + ".Launcher");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when nothing was started. Each call consumes the next recorded intent, so calls
     * must follow the clicks in order.
     */
    private static String startedScreen(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Idling the main looper after the click runs the work the click posted before the test checks
     * its result.
     */
    private static void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void myRowOpensLoginUnlessLoggedInAndOnline() throws Exception {
        RandActivity main = Robolectric.buildActivity(RandActivity.class).setup().get();
        // Taking this intent off the queue keeps startedScreen from returning it for the first
        // click below.
        shadowOf(main).getNextStartedActivity(); // the permission request
        main.findViewById(R.id.layout_my).performClick();
        assertEquals(LoginActivity.class.getName(), startedScreen(main));

        // Once a user is logged in, the same row opens the user screen instead.
        login("someone");
        main.findViewById(R.id.layout_my).performClick();
        assertEquals(UserInfoActivity.class.getName(), startedScreen(main));

        // Both Wi-Fi and mobile are marked disconnected. With no network, the row goes back to the
        // login screen even though the login is still stored.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        main.findViewById(R.id.layout_my).performClick();
        assertEquals(LoginActivity.class.getName(), startedScreen(main));
    }

    @Test
    public void userScreenShowsTrialAndLifelongUsersWithTheRoundAvatar() throws Exception {
        // A loopback HTTP server on a port picked by the system serves the launcher icon as the
        // avatar; the port is read back through getAddress.
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The path is relative, so the test has to run from the module directory.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png"));
        images.createContext("/avatar.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        images.start();
        try {
            login("trial-user");
            UserPrefs.setNickName(app, "小铃");
            UserPrefs.setHeadImgUrl(app, "http://127.0.0.1:" + images.getAddress().getPort() + "/avatar.png");
            ActivityController<UserInfoActivity> controller = Robolectric.buildActivity(UserInfoActivity.class).create().start();
            UserInfoActivity trial = controller.get();
            ImageView avatar = (ImageView) trial.findViewById(R.id.iv_head);
            // Before resume the avatar still shows the ic_user resource.
            assertEquals(R.drawable.ic_user, shadowOf(avatar.getDrawable()).getCreatedFromResId());
            controller.resume().visible();
            // Waits for a loaded bitmap that is square, as CircleCropTransform produces.
            waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == ((BitmapDrawable) avatar.getDrawable()).getBitmap().getHeight());
            assertEquals("小铃", text(trial, R.id.tv_nickname));
            assertEquals("trial-user", text(trial, R.id.tv_openid));
            // A trial user sees free_time_format filled with the stored expiry, and no vip badge.
            assertEquals(app.getString(R.string.free_time_format, UserPrefs.getExpiredAt(app)), text(trial, R.id.tv_expired_at));
            assertEquals(View.GONE, trial.findViewById(R.id.iv_vip).getVisibility());

            // Second case: an avatar path the server does not serve, status 1, and support_us set
            // to 1.
            UserPrefs.setHeadImgUrl(app, "http://127.0.0.1:" + images.getAddress().getPort() + "/missing.png");
            UserPrefs.setExpiredAt(app, "9999");
            UserPrefs.setExpireStatus(app, "1");
            SettingsUtils.saveString(app, "support_us", "1");
            UserInfoActivity lifelong = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
            // With these values the screen shows the lifelong text and the vip badge, hides the
            // pay row and shows the tip row.
            assertEquals(app.getString(R.string.lifelong), text(lifelong, R.id.tv_expired_at));
            assertEquals(View.VISIBLE, lifelong.findViewById(R.id.iv_vip).getVisibility());
            assertEquals(View.GONE, lifelong.findViewById(R.id.layout_pay).getVisibility());
            assertEquals(View.VISIBLE, lifelong.findViewById(R.id.layout_support_us).getVisibility());
            // Gives the failing image load time to finish before idling; the avatar then stays
            // ic_user.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            ImageView errorAvatar = (ImageView) lifelong.findViewById(R.id.iv_head);
            assertEquals(R.drawable.ic_user, shadowOf(errorAvatar.getDrawable()).getCreatedFromResId());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server bound.
            images.stop(0);
        }
    }

    @Test
    public void logoutClearsTheLoginAndCloses() throws Exception {
        login("leaving-user");
        UserInfoActivity screen = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        screen.findViewById(R.id.btn_logout).performClick();
        // After logout the token reads back as an empty string and the screen is finishing.
        assertFalse(AppUtils.isLoggedIn(app));
        assertEquals("", UserPrefs.getToken(app));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void supportUsNeedsWechatAndIsAnsweredUnpaid() throws Exception {
        login("kind-user");
        UserInfoActivity screen = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        screen.findViewById(R.id.layout_support_us).performClick();
        // Without com.tencent.mm installed, confirming the dialog only shows the install toast.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("请先安装微信客户端", ShadowToast.getTextOfLatestToast());

        installApp("com.tencent.mm");
        screen.findViewById(R.id.layout_support_us).performClick();
        // With the package installed, picking item 1 and confirming gives the toast that follows
        // the unpaid TrPay answer.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("码农不易，打赏一包泡面吧！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareRowsSendAndCloseTheBottomDialog() throws Exception {
        login("sharing-user");
        UserInfoActivity screen = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // Each pass opens the bottom dialog again; clicking a share row must dismiss it.
        for (int row : new int[]{R.id.session, R.id.timeline}) {
            screen.findViewById(R.id.share_layout).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.findViewById(row).performClick();
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void userScreenOpensProductAboutAndUpdateScreens() throws Exception {
        login("curious-user");
        UserInfoActivity screen = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        screen.findViewById(R.id.about_us_layout).performClick();
        assertEquals(AboutUsActivity.class.getName(), startedScreen(screen));
        screen.findViewById(R.id.check_update_layout).performClick();
        assertEquals(CheckUpdateActivity.class.getName(), startedScreen(screen));
        // Robolectric only records started intents, so the update screen is built separately to
        // check its header.
        CheckUpdateActivity update = Robolectric.buildActivity(CheckUpdateActivity.class).setup().get();
        assertEquals(app.getString(R.string.version_title), text(update, R.id.header_text));

        screen.findViewById(R.id.our_product_layout).performClick();
        assertEquals(OurProductActivity.class.getName(), startedScreen(screen));
        OurProductActivity product = Robolectric.buildActivity(OurProductActivity.class).setup().get();
        product.findViewById(R.id.luckymoney_layout).performClick();
        // The luckymoney row opens an https page through ACTION_VIEW.
        Intent page = shadowOf(product).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https", page.getData().getScheme());
    }

    @Test
    public void aboutUsWithoutWechatHidesItsButtonAndAsksToInstall() {
        AboutUsActivity screen = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // Without com.tencent.mm installed, both wechat_btn and qq_btn are hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.wechat_btn).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.qq_btn).getVisibility());
        // A long press on the image then asks for the app to be installed instead of saving.
        screen.findViewById(R.id.vs_img).performLongClick();
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutUsWithWechatCopiesItsTextOpensItAndSavesTheImage() {
        installApp("com.tencent.mm");
        AboutUsActivity screen = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        View wechat = screen.findViewById(R.id.wechat_btn);
        assertEquals(View.VISIBLE, wechat.getVisibility());
        wechat.performClick();
        // The click copies wechat_text to the clipboard, then starts the launcher activity that
        // installApp registered.
        assertEquals(app.getString(R.string.wechat_text),
                app.getSystemService(ClipboardManager.class).getText().toString());
        assertEquals("com.tencent.mm", shadowOf(screen).getNextStartedActivity().getComponent().getPackageName());

        screen.findViewById(R.id.vs_img).performLongClick();
        // The long press writes exactly one jpg into external storage, which AppTestBase mounts,
        // and starts com.tencent.mm again.
        File[] saved = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, saved.length);
        assertEquals("com.tencent.mm", shadowOf(screen).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void payVipPlansAndPaymentsUnpaidThenPaid() throws Exception {
        login("vip-user");
        // The pay_tips setting supplies the text shown on the pay screen.
        SettingsUtils.saveString(app, "pay_tips", "会员说明");
        installApp("com.tencent.mm");
        PayVipActivity screen = Robolectric.buildActivity(PayVipActivity.class).setup().get();
        assertEquals("会员说明", text(screen, R.id.pay_tips));
        View month = screen.findViewById(R.id.layout_pay_month);
        month.performClick();
        // Choosing the month plan gives it bg_selected and leaves the year plan without a
        // background.
        assertNull(screen.findViewById(R.id.layout_pay_year).getBackground());
        assertEquals(R.drawable.bg_selected, shadowOf(month.getBackground()).getCreatedFromResId());

        screen.findViewById(R.id.btn_pay_vip).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_ali_pay).performClick();
        // The Alipay package is not installed in this test, so its row only shows a toast.
        assertEquals("请先安装支付宝客户端", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.btn_pay_vip).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_wechat_pay).performClick();
        // TrPay answers unpaid by default, which gives the payment-not-finished toast.
        assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());

        // With status -1 and a paid answer, the test expects the success toast and pay_status 1,
        // then waits for the stored status to become 0 and for the expiry text to match.
        UserPrefs.setExpireStatus(app, "-1");
        TrPay.answerPaidForTest(true);
        screen.findViewById(R.id.btn_pay_vip).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_wechat_pay).performClick();
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, SettingsUtils.getInt(app, "pay_status", 0));
        waitFor(() -> "0".equals(UserPrefs.getExpireStatus(app)));
        waitFor(() -> text(screen, R.id.tv_expired_at).equals(app.getString(R.string.free_time_format, UserPrefs.getExpiredAt(app))));

        screen.findViewById(R.id.contact_us_btn).performClick();
        assertEquals(AboutUsActivity.class.getName(), startedScreen(screen));
    }

    @Test
    public void paidAnswerStartsThePayStatusCheckOnTheMainScreen() throws Exception {
        login("paying-user");
        // The server holds a payment with expiry 9999 for this user, and the later asserts expect
        // the main screen's check to store it.
        server.recordPayment("paying-user", 9999);
        installApp("com.eg.android.AlipayGphone");
        TrPay.answerPaidForTest(true);
        PayVipActivity screen = Robolectric.buildActivity(PayVipActivity.class).setup().get();
        screen.findViewById(R.id.btn_pay_vip).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_ali_pay).performClick();

        // Building the main screen after the paid answer starts the check. It ends with pay_status
        // 0, expiry 9999 and status 1 stored.
        Robolectric.buildActivity(RandActivity.class).setup();
        waitFor(() -> SettingsUtils.getInt(app, "pay_status", 1) == 0);
        assertEquals("9999", UserPrefs.getExpiredAt(app));
        assertEquals("1", UserPrefs.getExpireStatus(app));
    }
}
