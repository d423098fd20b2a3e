/*
 * Sells VIP membership through the TrPay SDK and shows how long the current membership lasts. The
 * plan rows set vipDays, and the pay button opens a bottom dialog of payment methods.
 * payTypeClickListener turns vipDays into a price and subject and starts Alipay or WeChat Pay. On
 * success, payResultListener records the payment and loadUserInfo fetches the new expiry, which is
 * stored in UserPrefs and shown. onResume shows the stored values whenever the screen returns.
 */
package com.selbeto.randtone.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.base.bj.paysdk.domain.TrPayResult;
import com.base.bj.paysdk.listener.PayResultListener;
import com.base.bj.paysdk.utils.TrPay;
import com.selbeto.randtone.R;
import com.selbeto.randtone.base.BaseActivity;
import com.selbeto.randtone.api.ApiRequest;
import com.selbeto.randtone.utils.AppUtils;
import com.selbeto.randtone.utils.SettingsUtils;
import com.selbeto.randtone.utils.UserPrefs;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PayVipActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Chosen plan: 30, 365 or 9999 days, set by the plan rows and read only when a payment method
     * is tapped. The default of 365 matches the year row that initData highlights.
     */
    private int vipDays = 365;
    /**
     * Price in whole currency units. It is recomputed from vipDays at payment time, so the initial
     * 10 only matches the default year plan.
     */
    private int price = 10;
    private double priceDecimal = (double) price;
    /**
     * Multiplied by 100 for the SDK call, so the default 10 is sent as 1000.
     */
    private long priceLong = (long) price;

    private View monthPayLayout, yearPayLayout, lifelongPayLayout;
    private TextView expiredAtView;
    private Button payVipButton;
    private Button contactUsButton;
    private TextView payTipsView;

    /**
     * Rebuilt on every pay-button tap and dismissed as soon as a payment method is picked.
     */
    private Dialog payTypeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_vip);

        initViews();
        initData();
    }

    @Override
    public void initViews() {
        super.initViews();
        titleView.setText(R.string.pay_vip_title);
        backButton.setVisibility(View.VISIBLE);

        expiredAtView = (TextView) findViewById(R.id.tv_expired_at);
        monthPayLayout = findViewById(R.id.layout_pay_month);
        monthPayLayout.setOnClickListener(this);
        yearPayLayout = findViewById(R.id.layout_pay_year);
        yearPayLayout.setOnClickListener(this);
        lifelongPayLayout = findViewById(R.id.layout_pay_lifelong);
        lifelongPayLayout.setOnClickListener(this);
        payVipButton = (Button) findViewById(R.id.btn_pay_vip);
        payVipButton.setOnClickListener(this);
        payTipsView = (TextView) findViewById(R.id.pay_tips);
        String payTipsStr = SettingsUtils.getString(context, "pay_tips", getString(R.string.pay_tips));
        payTipsView.setText(Html.fromHtml(payTipsStr));
        contactUsButton = (Button) findViewById(R.id.contact_us_btn);
        contactUsButton.setOnClickListener(this);
    }

    @Override
    public void initData() {
        super.initData();
        yearPayLayout.setBackgroundResource(R.drawable.bg_selected);
        monthPayLayout.setBackground(null);
        lifelongPayLayout.setBackground(null);
    }

    /**
     * Called by TrPay when a payment attempt ends. Success closes the pay view, saves pay_status
     * 1, shows the SDK's description and refreshes membership from the server. Failure only shows
     * the description; other result codes are ignored. The Context parameter is cast to Activity
     * for closePayView and hides the activity's own context field inside this method.
     */
    PayResultListener payResultListener = new PayResultListener() {
        @Override
        public void onPayFinish(Context context, String orderId, int result, String resultDescription, int type, Long totalFee, String attach) {
            if (result == TrPayResult.RESULT_CODE_SUCC.getId()) {
                TrPay.getInstance((Activity) context).closePayView();
                SettingsUtils.saveInt(context, "pay_status", 1);
                Toast.makeText(PayVipActivity.this, resultDescription, Toast.LENGTH_LONG).show();
                loadUserInfo();
            } else if (result == TrPayResult.RESULT_CODE_FAIL.getId()) {
                Toast.makeText(PayVipActivity.this, resultDescription, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * 支付方式点击事件
     */
    View.OnClickListener payTypeClickListener = new View.OnClickListener() {
        // Shared by both payment rows; the clicked view's id picks the channel, and the dialog
        // closes first whichever channel follows.
        @Override
        public void onClick(View v) {
            if (payTypeDialog != null)
                payTypeDialog.dismiss();

            String openId = UserPrefs.getOpenId(context);

            // 订单id
            String orderId = UUID.randomUUID() + "";
            // 订单主题
            String subject = "VIP版";
            // 扩展信息
            String attach;
            // attach carries the open id and plan as JSON, for example {"openId":"…","type":365}.
            // If building the JSON fails, a fixed fallback string is sent instead.
            try {
                JSONObject attachJson = new JSONObject();
                attachJson.put("openId", UserPrefs.getOpenId(context));
                attachJson.put("type", vipDays);
                attach = attachJson.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                attach = "name=2&age=22";
            }
            // Maps the plan to price and subject: 30 days costs 5, 365 days 10 and 9999 days 29.
            // Any other vipDays keeps the previous price and the generic subject. For example, the
            // month row followed by WeChat Pay sends 5 × 100 = 500.
            if (vipDays == 365) {
                price = 10;
                subject = "一年会员";
            } else if (vipDays == 30) {
                price = 5;
                subject = "一个月会员";
            } else if (vipDays == 9999) {
                price = 29;
                subject = "终身免费会员";
            }
            // Refreshing the derived copies here makes the SDK calls below use the current plan,
            // not the one set at construction.
            priceDecimal = (double) price;
            priceLong = (long) price;
            if (v.getId() == R.id.layout_ali_pay) {
                // Only a true result from AppUtils.openAppOrMarket lets the payment continue;
                // false shows a toast and returns before any order is sent.
                boolean isInstalled = AppUtils.openAppOrMarket(context, "com.eg.android.AlipayGphone", "https://www.alipay.com");
                if (isInstalled) {
                } else {
                    Toast.makeText(PayVipActivity.this, "请先安装支付宝客户端", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The order id is a new random UUID on every tap, so retrying creates a separate
                // order. The open id, attach and notify address travel with it to TrPay.
                TrPay.getInstance(PayVipActivity.this).callAlipay(
                        subject,
                        orderId,
                        priceLong * 100,
						/*
						 * 因为支付宝和微信支付中rmb的单位都是分，所以执行
						 * 支付宝支付宽带其实是：priceLong×100
						 */
                        attach,
                        "http://203.0.113.10:8081/randtone/api/notifyPay",
                        openId,
                        payResultListener);
            } else if (v.getId() == R.id.layout_wechat_pay) {
                // WeChat Pay runs only while the stored "trpay" setting is "1", which is also its
                // default. Any other value makes the WeChat row do nothing without feedback.
                String is_wxpay = SettingsUtils.getString(context, "trpay", "1");
                if (!"1".equals(is_wxpay)) {
                    return;
                }
                boolean isInstalled = AppUtils.openAppOrMarket(context, "com.tencent.mm", "http://weixin.qq.com");
                if (isInstalled) {
                } else {
                    Toast.makeText(PayVipActivity.this, "请先安装微信客户端", Toast.LENGTH_SHORT).show();
                    return;
                }
                TrPay.getInstance(PayVipActivity.this).callWxPay(
                        subject,
                        orderId,
                        priceLong * 100,
                        attach,
                        "http://203.0.113.10:8081/randtone/api/notifyPay",
                        openId,
                        payResultListener);
            }
        }
    };

    /**
     * Posts the stored open id and token to the getUserInfo endpoint through ApiRequest. When the
     * JSON success flag is true, it saves expiredAt and expireStatus to UserPrefs and then updates
     * the label. Network failures, empty bodies and JSON errors leave the screen unchanged.
     */
    private void loadUserInfo() {
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String message = response.body().string();
                Log.w("RandTone", "getUserInfo response: " + message);
                if (TextUtils.isEmpty(message)) {
                    return;
                }
                try {
                    JSONObject messageJson = new JSONObject(message);
                    if (messageJson.getBoolean("success")) {
                        JSONObject messageData = messageJson.getJSONObject("message");
                        final String expiredAt = messageData.getString("expiredAt");
                        final String expireStatus = messageData.getString("expireStatus");
                        UserPrefs.setExpiredAt(context, expiredAt);
                        UserPrefs.setExpireStatus(context, expireStatus);

                        // The label is changed inside runOnUiThread because views may only be
                        // touched on the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Status "0" shows the free-time text and "-1" the overdue text.
                                // Status "1" shows the lifelong text when expiredAt is "9999", and
                                // the activity then finishes; otherwise it shows the invalid-time
                                // text. Unknown statuses leave the label untouched.
                                if ("0".equals(expireStatus))
                                    expiredAtView.setText(getString(R.string.free_time_format, expiredAt));
                                else if ("-1".equals(expireStatus))
                                    expiredAtView.setText(getString(R.string.overdue_time_format, expiredAt));
                                else if ("1".equals(expireStatus)) {
                                    if ("9999".equals(expiredAt)) {
                                        expiredAtView.setText(R.string.lifelong);
                                        finish();
                                    } else
                                        expiredAtView.setText(getString(R.string.invalid_time_format, expiredAt));
                                } else {
                                    return;
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        try {
            JSONObject params = new JSONObject();
            params.put("openId", UserPrefs.getOpenId(context));
            params.put("token", UserPrefs.getToken(context));
            new ApiRequest(context, "getUserInfo", callback).send(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void navigateBack() {
        super.navigateBack();
        onBackPressed();
    }

    /**
     * Each plan row moves the bg_selected highlight to itself and clears the other two, so exactly
     * one row is highlighted and it always matches vipDays.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_pay_month: // 选择一个月
                monthPayLayout.setBackgroundResource(R.drawable.bg_selected);
                yearPayLayout.setBackground(null);
                lifelongPayLayout.setBackground(null);
                vipDays = 30;
                break;
            case R.id.layout_pay_year: // 选择一年
                yearPayLayout.setBackgroundResource(R.drawable.bg_selected);
                monthPayLayout.setBackground(null);
                lifelongPayLayout.setBackground(null);
                vipDays = 365;
                break;
            case R.id.layout_pay_lifelong: // 终身免费
                lifelongPayLayout.setBackgroundResource(R.drawable.bg_selected);
                monthPayLayout.setBackground(null);
                yearPayLayout.setBackground(null);
                vipDays = 9999;
                break;
            case R.id.btn_pay_vip: // 支付VIP版
                // 弹出支付方式选择对话框
                payTypeDialog = new Dialog(PayVipActivity.this, R.style.BottomDialog);
                View payTypeView = LayoutInflater.from(PayVipActivity.this).inflate(R.layout.dialog_pay_type, null);
                payTypeView.findViewById(R.id.layout_wechat_pay).setOnClickListener(payTypeClickListener);
                payTypeView.findViewById(R.id.layout_ali_pay).setOnClickListener(payTypeClickListener);
                payTypeDialog.setContentView(payTypeView);
                // After setContentView the view has layout params, and its width is forced to the
                // full screen width so the bottom-anchored dialog spans the screen.
                ViewGroup.LayoutParams layoutParams = payTypeView.getLayoutParams();
                layoutParams.width = getResources().getDisplayMetrics().widthPixels;
                payTypeView.setLayoutParams(layoutParams);
                payTypeDialog.setCanceledOnTouchOutside(true);
                Window window = payTypeDialog.getWindow();
                window.setGravity(Gravity.BOTTOM);
                window.setWindowAnimations(R.style.BottomDialog_Animation);
                payTypeDialog.show();
                break;
            case R.id.contact_us_btn: // 联系我们
                Intent intent = new Intent(this, AboutUsActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Public with a single View parameter, the signature a layout onClick attribute requires. It
     * goes straight to the base Back handling without navigateBack.
     */
    public void performBack(View v) {
        super.onBackPressed();
    }

    /**
     * Shows membership from the values last saved by loadUserInfo, with the same status mapping as
     * the server path but without finishing on lifelong. With no saved status the label keeps its
     * layout text.
     */
    @Override
    protected void onResume() {
        super.onResume();

        String expiredAt = UserPrefs.getExpiredAt(context);
        String expireStatus = UserPrefs.getExpireStatus(context);
        if ("0".equals(expireStatus))
            expiredAtView.setText(getString(R.string.free_time_format, expiredAt));
        else if ("-1".equals(expireStatus))
            expiredAtView.setText(getString(R.string.overdue_time_format, expiredAt));
        else if ("1".equals(expireStatus)) {
            if ("9999".equals(expiredAt))
                expiredAtView.setText(R.string.lifelong);
            else
                expiredAtView.setText(getString(R.string.invalid_time_format, expiredAt));
        } else {
            return;
        }
    }

}
