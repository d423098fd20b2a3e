/*
 * Receives the result of a WeChat sign-in request and completes the OAuth exchange. On success it
 * trades the returned code for an access token and fetches the user profile with that token and
 * the openid. It then launches WechatLoginActivity with the profile fields and the token. Each
 * step is an asynchronous POST through the shared HttpClient, and each reply is parsed into a
 * WeixinBean with Gson. The activity finishes right after dispatching the response, so the network
 * callbacks may run after it has finished. Cancellation, denial and other error codes only show a
 * toast.
 */
package com.selbeto.randtone.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbeto.randtone.R;
import com.selbeto.randtone.ui.WechatLoginActivity;
import com.selbeto.randtone.utils.AppUtils;
import com.selbeto.randtone.utils.wechat.HttpClient;
import com.selbeto.randtone.utils.wechat.WeixinBean;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.ConcurrentSkipListMap;

import okhttp3.Call;
import okhttp3.Response;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI wxApi;
    /**
     * Used only after passing through AppUtils.decryptText, both to register the SDK and to build
     * the token URL.
     */
    public static String appId = "";
    private String appSecret = "";
    /**
     * buildAccessTokenUrl replaces the APPID, SECRET and CODE placeholders and writes the result
     * back into this field.
     */
    private String accessTokenUrlTemplate = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code";
    /**
     * buildUserInfoUrl replaces the ACCESS_TOKEN and OPENID placeholders and writes the result
     * back into this field.
     */
    private String userInfoUrlTemplate = "https://api.weixin.qq.com/sns/userinfo?access_token=ACCESS_TOKEN&openid=OPENID";
    private BaseResp baseResp = null;
    /**
     * Token from the first reply, kept so startLoginActivity can pass it on with the profile.
     */
    private String accessToken = null;

    /**
     * Each value is URL-encoded before it is substituted, so an & or = inside a token cannot split
     * the query.
     */
    private String buildUserInfoUrl(String access_token, String openid) {
        userInfoUrlTemplate = userInfoUrlTemplate.replace("ACCESS_TOKEN", urlEncode(access_token));
        userInfoUrlTemplate = userInfoUrlTemplate.replace("OPENID", urlEncode(openid));
        return userInfoUrlTemplate;
    }

    //获取用户信息
    private void requestUserInfo(String accessTokenUrl) {
        // The map is empty, so the POST sends an empty form body and all data travels in the URL's
        // query string. The parameter carries the URL built by buildUserInfoUrl.
        ConcurrentSkipListMap<String, String> params = new ConcurrentSkipListMap<String, String>();
        HttpClient.getInstance().post(accessTokenUrl, params, new HttpClient.HttpCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(WXEntryActivity.this, R.string.wechat_login_fail, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body and closes it. This runs on OkHttp's thread, and
                // startLoginActivity starts the next screen from there.
                String json = response.body().string();
                startLoginActivity(json);
            }
        });
    }

    private String buildAccessTokenUrl(String code) {
        accessTokenUrlTemplate = accessTokenUrlTemplate.replace("APPID", urlEncode(AppUtils.decryptText(appId)));
        accessTokenUrlTemplate = accessTokenUrlTemplate.replace("SECRET", urlEncode(AppUtils.decryptText(appSecret)));
        accessTokenUrlTemplate = accessTokenUrlTemplate.replace("CODE", urlEncode(code));
        return accessTokenUrlTemplate;
    }

    /**
     * Uses UTF-8 form encoding: spaces become + and reserved characters become %XX, so "a b&c"
     * becomes "a+b%26c". If encoding throws, the raw value is returned.
     */
    private String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    private void handleTokenResponse(String json) {
        // The anonymous TypeToken subclass gives Gson WeixinBean as the target type. Fields absent
        // from the JSON stay null.
        WeixinBean weixinBean = new Gson().fromJson(json, new TypeToken<WeixinBean>() {
        }.getType());
        accessToken = weixinBean.getAccess_token();
        // An error reply (an expired or used code) has no token: the sign-in has failed.
        if (accessToken == null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(WXEntryActivity.this, R.string.wechat_login_fail, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        // The openid from the same token reply is paired with the token for the profile request.
        String url = buildUserInfoUrl(accessToken, weixinBean.getOpenid());
        requestUserInfo(url);
    }

    private void startLoginActivity(String json) {
        // The profile reply supplies the nickname, unionid and headimgurl, and the openid is read
        // again from it. Any field missing from the JSON becomes a null extra.
        WeixinBean weixinBean = new Gson().fromJson(json, new TypeToken<WeixinBean>() {
        }.getType());
        //启动微信登录页面
        Intent intent = new Intent(WXEntryActivity.this, WechatLoginActivity.class);
        intent.putExtra("nickName", weixinBean.getNickname());
        intent.putExtra("openId", weixinBean.getOpenid());
        intent.putExtra("unionId", weixinBean.getUnionid());
        intent.putExtra("headimgurl", weixinBean.getHeadimgurl());
        intent.putExtra("access_token", accessToken);
        // Starts the login screen in a new task, since this activity may already have finished
        // when the profile reply arrives.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the SDK with the decrypted app id. handleIntent parses the launching intent
        // and calls onReq or onResp on this handler.
        wxApi = WXAPIFactory.createWXAPI(this, AppUtils.decryptText(appId), false);
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest delivery before the SDK parses it.
        setIntent(intent);
        wxApi.handleIntent(intent, this);

        finish();
    }

    //微信发送请求到第三方应用时，会回调该方法
    @Override
    public void onReq(BaseReq req) {
        // Requests sent from WeChat are not handled; the activity just closes.
        finish();
    }

    //第三方应用发送到微信的请求处理后的响应结果
    @Override
    public void onResp(BaseResp resp) {
        if (resp != null) {
            baseResp = resp;
        }

        // Only the ERR_OK branch casts the response to SendAuth.Resp, which assumes it is a
        // sign-in response.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                Log.w("RandTone", "微信登录发送成功");
                String accessTokenUrl = buildAccessTokenUrl(((SendAuth.Resp) resp).code);
                Log.w("RandTone", "get_access_token");

                ConcurrentSkipListMap<String, String> params = new ConcurrentSkipListMap<String, String>();
                // Like requestUserInfo, this sends an empty form. The token reply is passed to
                // handleTokenResponse on OkHttp's thread.
                HttpClient.getInstance().post(accessTokenUrl, params, new HttpClient.HttpCallback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.w("RandTone", "get_access_token failed");
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(WXEntryActivity.this, R.string.wechat_login_fail, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String json = response.body().string();
                        handleTokenResponse(json);
                    }
                });
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                // The toasts here run directly because onResp is called on the thread that ran
                // handleIntent, which is the UI thread in onCreate and onNewIntent.
                Toast.makeText(this, "微信登录发送取消", Toast.LENGTH_LONG).show();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Toast.makeText(this, "", Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(this, "微信登录发送返回：若提示签名不对，请卸载重装微信", Toast.LENGTH_LONG).show();
                break;
        }

        // Every result closes the activity right after dispatch. A token request that has started
        // keeps running, and its callbacks still use this activity.
        finish();
    }
}
