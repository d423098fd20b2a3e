/*
 * JUnit tests of the WeChat sign-in path. A WXEntryActivity receives a SendAuth.Resp, and the app
 * is expected to start WechatLoginActivity with the resulting openId and nickname; that screen
 * then stores the login in UserPrefs. One external JVM process serves all four tests: it is
 * started in @BeforeClass and destroyed in @AfterClass. Failures are checked by the toast text and
 * by nothing being stored.
 */
package com.selbeto.randtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selbeto.randtone.ui.LoginActivity;
import com.selbeto.randtone.ui.WechatLoginActivity;
import com.selbeto.randtone.utils.AppUtils;
import com.selbeto.randtone.utils.UserPrefs;
import com.selbeto.randtone.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.Socket;

/**
 * Signs in against the WeChat stand-in (its own JVM on 127.0.0.1:443, reached as
 * api.weixin.qq.com through surefire's hosts file and trust store) and the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WechatLoginTest extends AppTestBase {
    private static Process wechat;

    @BeforeClass
    public static void startWechatStandIn() throws Exception {
        // Runs the Java file directly in source-file mode with the JDK running the tests. Its
        // arguments are the port, the key store path and its password. Output and errors both go
        // to server.log, whose folder must already exist or start() throws.
        wechat = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/WechatServer.java",
                "443", "target/wechat-stub/server.p12", "changeit")
                .redirectErrorStream(true).redirectOutput(new File("target/wechat-stub/server.log")).start();
        // Up to 300 attempts 100 ms apart, so roughly 30 seconds. A successful connect only shows
        // that something listens on port 443, and the socket is closed on return.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("the WeChat stand-in did not start");
    }

    @AfterClass
    public static void stopWechatStandIn() {
        wechat.destroy();
    }

    @Test
    public void codeFromWechatEndsInAStoredLogin() throws Exception {
        // Kept as a controller so the login screen can be paused and resumed after the sign-in
        // finishes.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // The test expects code "alice" to come back as openId "wx_alice" with the nickname
        // "微信用户alice".
        resp.code = "alice";
        entry.onResp(resp);

        Intent[] started = new Intent[1];
        // The start comes only after network replies, so it is polled; the array carries the
        // intent out of the lambda.
        waitFor(() -> (started[0] = shadowOf(entry).getNextStartedActivity()) != null);
        assertEquals(WechatLoginActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("微信用户alice", started[0].getStringExtra("nickName"));
        WechatLoginActivity wechatLogin = Robolectric.buildActivity(WechatLoginActivity.class, started[0]).setup().get();
        waitFor(wechatLogin::isFinishing);
        assertEquals("wx_alice", UserPrefs.getOpenId(app));
        assertEquals("微信用户alice", UserPrefs.getNickName(app));
        assertFalse(UserPrefs.getToken(app).isEmpty());
        // "0" is ApiServer's status for a newly created user still inside the trial.
        assertEquals("0", UserPrefs.getExpireStatus(app));

        // The login screen is expected to notice the stored login on resume, show the toast and
        // finish.
        login.pause().resume();
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(login.get().isFinishing());
    }

    @Test
    public void emptyCodeEndsInTheFailureToastAndStoresNothing() throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // An empty code with ERR_OK must still end in the failure toast and leave the user logged
        // out.
        resp.code = "";
        Robolectric.buildActivity(WXEntryActivity.class).create().get().onResp(resp);
        waitFor(() -> app.getString(R.string.wechat_login_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AppUtils.isLoggedIn(app));
    }

    @Test
    public void missingWechatAppGivesItsToast() {
        // Robolectric's package manager has no WeChat package unless a test adds one, so the click
        // is expected to answer with the install toast.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.layout_webchat_login).performClick();
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedSignUpShowsTheFailureAndStoresNothing() throws Exception {
        // WXEntryActivity is skipped, and the extras are set by hand as that step would pass them.
        // The test expects the server to refuse this sign-up.
        Intent intent = new Intent(app, WechatLoginActivity.class).putExtra("openId", "wx_bob").putExtra("nickName", "bob");
        Robolectric.buildActivity(WechatLoginActivity.class, intent).setup();
        waitFor(() -> "登录失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AppUtils.isLoggedIn(app));
        // The token reads as the empty string, not null, when nothing was stored.
        assertEquals("", UserPrefs.getToken(app));
    }
}
