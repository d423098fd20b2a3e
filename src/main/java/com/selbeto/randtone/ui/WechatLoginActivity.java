/*
 * Completes a sign-in. It reads profile and token extras from the launching intent, sends openId
 * and accessToken to the createOrGetUser API, and on a successful reply stores the returned
 * session fields and the profile in UserPrefs before finishing. The loading dialog is created in
 * initViews and reused in initData, so onCreate must call them in that order. A network failure, a
 * reply with success false, or JSON that fails to parse shows a toast and leaves the screen open.
 */
package com.selbeto.randtone.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.selbeto.randtone.R;
import com.selbeto.randtone.base.BaseActivity;
import com.selbeto.randtone.api.ApiRequest;
import com.selbeto.randtone.utils.UserPrefs;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatLoginActivity extends BaseActivity {

    private ProgressDialog loadingDialog;
    /**
     * Filled from intent extras and written to UserPrefs only after the server accepts the login.
     */
    private String headImgUrl;
    private String nickName;
    private String openId;
    private String accessToken;

    /**
     * 初始化视图
     */
    @Override
    public void initViews() {
        // Shown at once, with indeterminate false and cancelable true.
        loadingDialog = ProgressDialog.show(context, null, "正在努力加载...", false, true);
        // Returning true consumes every key while the dialog is shown; back only dismisses the
        // dialog and does not close the activity.
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    loadingDialog.dismiss();
                }
                return true;
            }
        });
    }

    /**
     * 初始化数据
     */
    @Override
    public void initData() {
        super.initData();

        Intent intent = getIntent();
        if (intent != null) {
            headImgUrl = intent.getStringExtra("headimgurl");
            nickName = intent.getStringExtra("nickName");
            openId = intent.getStringExtra("openId");
            accessToken = intent.getStringExtra("access_token");

            Log.w("RandTone", "openId: " + openId);

            // Reuses the dialog built in initViews, updating its message and showing it again.
            loadingDialog.setMessage("正在处理微信登录请求...");
            loadingDialog.show();

            // OkHttp calls these methods on a background thread, so toasts are posted back with
            // runOnUiThread.
            Callback mCallback = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    loadingDialog.dismiss();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "登录失败，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    loadingDialog.dismiss();
                    // The body can be read only once. If it is empty nothing further happens, and
                    // the dialog is already dismissed.
                    String body = response.body().string();
                    Log.w("RandTone", "createOrGetUser response received");
                    if (!TextUtils.isEmpty(body)) {
                        try {
                            JSONObject jsonObject = new JSONObject(body);
                            // The reply is expected to hold a boolean success and, when it is
                            // true, a message object with expiredAt, expireStatus and token. A
                            // missing key throws JSONException and leads to the toast below.
                            boolean success = jsonObject.getBoolean("success");
                            if (success) {
                                JSONObject jsonResp = jsonObject.getJSONObject("message");
                                String expiredAt = jsonResp.getString("expiredAt");
                                String expireStatus = jsonResp.getString("expireStatus");
                                String token = jsonResp.getString("token");
                                UserPrefs.setExpiredAt(context, expiredAt);
                                UserPrefs.setExpireStatus(context, expireStatus);
                                UserPrefs.setToken(context, token);
                                UserPrefs.setOpenId(context, openId);
                                UserPrefs.setHeadImgUrl(context, headImgUrl);
                                UserPrefs.setNickName(context, nickName);

                                // Closes the screen only after every preference has been written.
                                finish();
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, "登录失败，请重试", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "登录失败，请重试", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }
            };

            try {
                // The request body is a JSON object carrying openId and accessToken, handed to
                // ApiRequest together with the callback above.
                JSONObject requestDataBody = new JSONObject();
                requestDataBody.put("openId", openId);
                requestDataBody.put("accessToken", accessToken);
                new ApiRequest(context, "createOrGetUser", mCallback).send(requestDataBody);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wechat_login);

        // initViews must run first because initData uses loadingDialog.
        initViews();
        initData();
    }
}
