/*
 * Account screen for a logged-in user, showing nickname, avatar, open id and membership state,
 * with rows for paying, tipping, sharing, about, products, update check and logout. onCreate calls
 * initViews to bind views and listeners, then initData to fill profile fields from UserPrefs,
 * register with the WeChat API and load the tip arrays. onResume rereads expiry data and switches
 * the VIP badge, pay row and tip row. The tip dialog stores its choice in checkedRadio and sends
 * an amount in fen to TrPay's WeChat payment. The share dialog's two entries share one listener
 * that sends a webpage message through wxApi.
 */
package com.selbeto.randtone.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.base.bj.paysdk.domain.TrPayResult;
import com.base.bj.paysdk.listener.PayResultListener;
import com.base.bj.paysdk.utils.TrPay;
import com.bumptech.glide.Glide;
import com.selbeto.randtone.R;
import com.selbeto.randtone.base.BaseActivity;
import com.selbeto.randtone.transform.CircleCropTransform;
import com.selbeto.randtone.utils.AppUtils;
import com.selbeto.randtone.utils.SettingsUtils;
import com.selbeto.randtone.utils.UserPrefs;
import com.selbeto.randtone.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.UUID;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    private View payLayout;
    private View supportLayout;
    private View shareLayout;
    private View aboutLayout;
    private View updateLayout;
    private View productLayout;

    private ImageView avatarView;
    private ImageView vipView;
    private TextView nicknameView;
    private TextView openIdView;
    private TextView expiredView;
    private TextView updateSummary;

    private Button logoutButton;

    /**
     * A new dialog is built on every share tap; the share listener dismisses the one built most
     * recently.
     */
    private Dialog shareDialog;
    /**
     * Parallel arrays from resources: label i is shown in the tip dialog, and value i is that
     * choice's amount in whole units, which is later multiplied by 100 into fen.
     */
    private String[] supportSumLabels;
    private String[] supportSumValues;
    /**
     * Index of the chosen tip. It is reset to 0 whenever the dialog opens, so it matches the first
     * item, which starts out checked.
     */
    private int checkedRadio = 0;

    /**
     * Created in initData during onCreate and used only by the share listener.
     */
    private IWXAPI wxApi;

    /**
     * @param prefix 事务ID前缀
     * @return String 事务ID
     */
    private String buildTransactionId(String prefix) {
        // E.g. prefix "webpage" at 1500000000000 ms gives "webpage1500000000000"; a null prefix
        // gives only the digits. Two calls within the same millisecond return the same id.
        if (prefix == null) {
            return String.valueOf(System.currentTimeMillis());
        } else {
            return prefix + System.currentTimeMillis();
        }
    }

    @Override
    public void initViews() {
        super.initViews();

        titleView.setText(R.string.my);
        backButton.setVisibility(View.VISIBLE);

        payLayout = findViewById(R.id.layout_pay);
        payLayout.setOnClickListener(this);

        avatarView = (ImageView) findViewById(R.id.iv_head);
        vipView = (ImageView) findViewById(R.id.iv_vip);
        nicknameView = (TextView) findViewById(R.id.tv_nickname);
        openIdView = (TextView) findViewById(R.id.tv_openid);
        expiredView = (TextView) findViewById(R.id.tv_expired_at);

        supportLayout = findViewById(R.id.layout_support_us);
        supportLayout.setOnClickListener(this);

        shareLayout = findViewById(R.id.share_layout);
        shareLayout.setOnClickListener(this);

        productLayout = findViewById(R.id.our_product_layout);
        productLayout.setOnClickListener(this);

        aboutLayout = findViewById(R.id.about_us_layout);
        aboutLayout.setOnClickListener(this);

        updateLayout = findViewById(R.id.check_update_layout);
        updateLayout.setOnClickListener(this);
        updateSummary = (TextView) findViewById(R.id.check_update_summary);
        // The installed version name is placed into the summary format string.
        updateSummary.setText(getString(R.string.version_summary_format, AppUtils.getVersionName(this)));

        logoutButton = (Button) findViewById(R.id.btn_logout);
        logoutButton.setOnClickListener(this);
    }

    @Override
    public void initData() {
        super.initData();

        nicknameView.setText(UserPrefs.getNickName(context));
        // Glide loads the stored avatar URL as a bitmap and crops it to a circle; ic_user is shown
        // while it loads and if the load fails.
        Glide.with(context).load(UserPrefs.getHeadImgUrl(context)).asBitmap().
                placeholder(R.drawable.ic_user).
                error(R.drawable.ic_user).
                transform(new CircleCropTransform(context)).
                into(avatarView);
        String openId = UserPrefs.getOpenId(context);
        // With no stored open id, the view keeps whatever text the layout gives it.
        if (!TextUtils.isEmpty(openId)) {
            openIdView.setText(openId);
        }

        // The stored app id is decrypted for both calls. wxApi must exist before the share
        // listener runs, which holds because initData runs in onCreate.
        wxApi = WXAPIFactory.createWXAPI(this, AppUtils.decryptText(WXEntryActivity.appId));
        wxApi.registerApp(AppUtils.decryptText(WXEntryActivity.appId));

        // Both arrays must have the same length and order, because the index of the chosen dialog
        // item is used to read from both.
        supportSumLabels = getResources().getStringArray(R.array.support_sum_array);
        supportSumValues = getResources().getStringArray(R.array.support_sum_value_array);
    }

    @Override
    protected void navigateBack() {
        super.navigateBack();

        onBackPressed();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.about_us_layout:
                intent = new Intent(this, AboutUsActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_logout:
                // Logout clears the stored login info and then closes this screen.
                AppUtils.clearLoginInfo(context);

                finish();
                break;
            case R.id.check_update_layout:
                intent = new Intent(this, CheckUpdateActivity.class);
                startActivity(intent);
                break;
            case R.id.layout_pay:
                intent = new Intent(this, PayVipActivity.class);
                startActivity(intent);
                break;
            case R.id.layout_support_us:
                checkedRadio = 0;
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle(R.string.select_support_sum);
                // This listener only records the tapped index; nothing is charged until OK is
                // pressed.
                alertDialog.setSingleChoiceItems(supportSumLabels, checkedRadio, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkedRadio = which;
                    }
                });

                alertDialog.setPositiveButton(R.string.ok_btn_text, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // When openAppOrMarket returns false, no payment starts and a toast asks
                        // the user to install WeChat.
                        boolean success = AppUtils.openAppOrMarket(context, "com.tencent.mm", "http://weixin.qq.com");
                        if (!success) {
                            Toast.makeText(context, "请先安装微信客户端", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The stored open id is passed as appSign, and a fresh random UUID gives
                        // each tip its own order id.
                        String appSign = UserPrefs.getOpenId(context);
                        String orderId = UUID.randomUUID() + "";
                        //注意：此处单位为分
                        Long amount = 100l;
                        // E.g. a value of "5" gives 500 fen. If the string is not a whole number,
                        // parsing throws and amount stays at 100.
                        try {
                            amount = Long.parseLong(supportSumValues[checkedRadio]) * 100;
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        TrPay.getInstance(UserInfoActivity.this)//获取实例对象
                                //参数依次是goodsName(商品名称),tradeNo(订单ID),totalFee(支付金额，分为单位),actach(附加参数),
                                //notify_url(回调地址),appSign（用户签名/openId）,PayResultListener接口实现
                                .callWxPay("打赏", orderId, amount, "name=2&age=22",
                                        "http://101.200.13.92/notify/alipayTestNotify", appSign, new
                                                PayResultListener() {
                                                    @Override
                                                    public void onPayFinish(Context context, String
                                                            resultInfo, int resultCode, String signInfo, int payType, Long totalFee, String attach) {

                                                        // On success the pay view is closed through the
                                                        // callback's context, cast to Activity, and a
                                                        // thank-you is shown; on failure a prompt to tip is
                                                        // shown; any other result code shows nothing.
                                                        if (resultCode == TrPayResult.RESULT_CODE_SUCC.getId()) {
                                                            TrPay.getInstance((Activity) context).closePayView();
                                                            Toast.makeText(UserInfoActivity.this.context, "打赏成功，非常感谢！", Toast.LENGTH_LONG).show();
                                                        } else if (resultCode == TrPayResult.RESULT_CODE_FAIL.getId()) {
                                                            Toast.makeText(UserInfoActivity.this.context, "码农不易，打赏一包泡面吧！", Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                });
                    }
                });
                alertDialog.setNegativeButton(R.string.cancel_btn_text, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
                // The dialog shown to the user is the one created here from the builder.
                AlertDialog dialog = alertDialog.create();
                dialog.show();

                break;
            case R.id.our_product_layout:
                intent = new Intent(this, OurProductActivity.class);
                startActivity(intent);
                break;
            case R.id.share_layout:
                // Builds a bottom sheet with two share entries, session and timeline, both handled
                // by shareClickListener.
                shareDialog = new Dialog(this, R.style.BottomDialog);
                View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_content_normal, null);
                TextView session = (TextView) contentView.findViewById(R.id.session);
                TextView timeline = (TextView) contentView.findViewById(R.id.timeline);
                session.setOnClickListener(shareClickListener);
                timeline.setOnClickListener(shareClickListener);
                shareDialog.setContentView(contentView);
                // A view inflated with a null parent has no layout params until setContentView
                // attaches it to the dialog window, so this read must come after that call; the
                // width is then set to the screen width so the sheet spans the screen.
                ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
                layoutParams.width = getResources().getDisplayMetrics().widthPixels;
                contentView.setLayoutParams(layoutParams);
                shareDialog.setCanceledOnTouchOutside(true);
                shareDialog.getWindow().setGravity(Gravity.BOTTOM);
                shareDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
                shareDialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

        initViews();
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read here rather than in initData so the status is current when the user returns from
        // the pay screen.
        String expiredIn = UserPrefs.getExpiredAt(context);
        // Status "0", "-1" and "1" each select a branch. Any other value, including null, changes
        // nothing on screen, because equals is called on the literal.
        String expiredStatus = UserPrefs.getExpireStatus(context);

        // 试用期用户显示过期时间
        if ("0".equals(expiredStatus)) {
            expiredView.setText(getString(R.string.free_time_format, expiredIn));
            vipView.setVisibility(View.GONE);
        }
        // 已过期用户显示过期时间
        else if ("-1".equals(expiredStatus)) {
            expiredView.setText(getString(R.string.overdue_time_format, expiredIn));
            vipView.setVisibility(View.GONE);
        }
        // VIP用户显示过期时间
        else if ("1".equals(expiredStatus)) {
            // 终身版用户只显示“终身”
            if ("9999".equals(expiredIn)) {
                // An expiry value of "9999" marks a lifelong member. The pay row is hidden, and
                // the tip row stays visible only when the "support_us" setting is not "0"; with
                // the default "0" it is hidden.
                expiredView.setText(R.string.lifelong);
                vipView.setVisibility(View.VISIBLE);
                payLayout.setVisibility(View.GONE);
                if ("0".equals(SettingsUtils.getString(context, "support_us", "0"))) {
                    supportLayout.setVisibility(View.GONE);
                } else {
                    supportLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // Any other VIP shows its expiry date along with the VIP badge.
                expiredView.setText(getString(R.string.invalid_time_format, expiredIn));
                vipView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void performBack(View v) {
        // Calls the base back handling directly; the View parameter matches the form of a layout
        // onClick handler.
        super.onBackPressed();
    }

    /**
     * 分享到微信，好友和朋友圈公用的监听
     */
    View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Sharing goes to a chat session by default; only the timeline entry switches the
            // scene to the timeline.
            int scene = SendMessageToWX.Req.WXSceneSession;
            switch (view.getId()) {
                case R.id.timeline:
                    scene = SendMessageToWX.Req.WXSceneTimeline;
                    break;
                case R.id.session:
                    scene = SendMessageToWX.Req.WXSceneSession;
                    break;
                default:
                    break;
            }

            String webpageUrl = "http://i3.res.meizu.com/resources/appStore/browser/views/browser-detail.html?packageName=com.selbeto.randtone&app_id=909015&business=1";
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = webpageUrl;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = getString(R.string.app_name);
            msg.description = getString(R.string.share_content);
            // The launcher icon is scaled to 150×150 and the full-size bitmap is recycled right
            // away, since only the scaled copy is turned into thumbnail bytes.
            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, 150, 150, true);
            thumb.recycle();
            msg.thumbData = AppUtils.bitmapToBytes(thumbBmp, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The transaction string is "webpage" plus the current time, so a response can be
            // matched to this request.
            req.transaction = buildTransactionId("webpage");
            req.message = msg;
            req.scene = scene;
            wxApi.sendReq(req);

            // The sheet closes once the request is sent, whichever entry was tapped.
            if (shareDialog != null) {
                shareDialog.dismiss();
            }
        }
    };
}
