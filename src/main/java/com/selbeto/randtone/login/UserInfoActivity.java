/*
 * Account screen that shows the current user's name, email and VIP state, with a points offer wall
 * as the way to earn VIP. onCreate fills the views, starts the offers manager, registers this
 * activity for point notifications and reads the balance. onDestroy unregisters and calls
 * onAppExit, so the two must stay paired. When a notification lifts the balance to pointThreshold
 * or above, onPointEarn marks the user VIP and saves it. Email edits and the buy button work
 * through dialog listeners and update callbacks that hold this activity.
 */
package com.selbeto.randtone.login;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selbeto.randtone.R;
import com.selbeto.randtone.app.BaseActivity;
import com.selbeto.randtone.b.PreferenceUtils;
import com.selbeto.randtone.settings.AboutUsActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

import net.youmi.android.offers.EarnPointsOrderList;
import net.youmi.android.offers.OffersManager;
import net.youmi.android.offers.PointsEarnNotify;
import net.youmi.android.offers.PointsManager;

/**
 * 用户信息界面
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener, PointsEarnNotify {
    protected Context context;
    // 用户头像上的是否vip标志
    private ImageView vipBadge;
    // 用户名字
    private TextView usernameView;
    // 用户vip状态
    private TextView vipStatusView;
    // 用户注册的邮箱
    TextView emailView;

    private View offersView;
    private View editEmailView;

    // 用户已有积分
    private TextView pointsView;
    // 提示购买Vip需要的通过免费方式积攒的积分数
    private TextView priceView;

    private TextView aboutLink;

    private Button buyButton;

    // 价格
    private int price = 10;
    // 升级Vip需要通过免费方式积攒的积分数 单位个
    private int pointThreshold = 100;
    // 当前积分余额
    private int currentPoints = 0;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.aboutLink:
            Intent intent = new Intent(this, AboutUsActivity.class);
            startActivity(intent);
            break;
        case R.id.offersView:
            OffersManager.getInstance(this).showOffersWall();
            break;
        case R.id.editEmailView:
            // The dialog's EditText is prefilled with the current email, with the cursor placed
            // after its last character. The cached user and the input are handed to
            // EmailDialogPositiveListener.
            final User currentUser = User.getCurrentUser(this, User.class);
            EditText input = new EditText(this);
            input.setText(currentUser.getEmail());
            input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.prompt);
            builder.setView(input);
            input.setSelection(input.getText().toString().length());

            builder.setNegativeButton(R.string.cancel, new EmailDialogNegativeListener(this))
                    .setPositiveButton(R.string.dialog_confirm, new EmailDialogPositiveListener(this, currentUser, input)).create();
            builder.show();
            break;

        case R.id.buyButton:
            User user = User.getCurrentUser(this, User.class);
            // A user already flagged VIP has login cleared before the update, while a non-VIP user
            // is sent to the backend unchanged. VipUpdateCallback receives the result.
            if (user.isVip()) {
                user.setLogin(false);
            }
            user.update(this, new VipUpdateCallback(this));
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info);
        context = this;
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bar_bg));
        actionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.drawable.bar_sp_bg));

        actionBar.setDisplayShowHomeEnabled(false);

        vipBadge = (ImageView) findViewById(R.id.vipBadge);
        usernameView = (TextView) findViewById(R.id.usernameView);
        vipStatusView = (TextView) findViewById(R.id.vipStatusView);
        emailView = (TextView) findViewById(R.id.emailView);
        offersView = findViewById(R.id.offersView);
        offersView.setOnClickListener(this);
        editEmailView = findViewById(R.id.editEmailView);
        editEmailView.setOnClickListener(this);
        pointsView = (TextView) findViewById(R.id.pointsView);
        priceView = (TextView) findViewById(R.id.priceView);
        aboutLink = (TextView) findViewById(R.id.aboutLink);
        aboutLink.setOnClickListener(this);

        buyButton = (Button) findViewById(R.id.buyButton);
        buyButton.setOnClickListener(this);

        // 显示用户名称
        User me = User.getCurrentUser(this, User.class);
        usernameView.setText(me.getUsername());
        emailView.setText(me.getEmail());

        // 初始化有米积分墙及其相关监听
        OffersManager.getInstance(this).onAppLaunch();
        // 注册积分监听
        PointsManager.getInstance(this).registerPointsEarnNotify(this);
        // 查询现有积分
        currentPoints = PointsManager.getInstance(this).queryPoints();

        boolean vipState = VipUtils.isVip(this);
        // For a VIP, the badge and status are shown, and pointsView is left unset.
        if (vipState) {
            vipBadge.setBackgroundResource(R.drawable.badge);
            vipStatusView.setText(R.string.vip_status);
            priceView.setText(R.string.vip_status_disable);
        } else {
            // 尝试更新数据
            ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMan.getActiveNetworkInfo();
            // Online config is refreshed only when a network is active. The fetched strings are
            // saved to preferences, so later offline launches reuse the last saved values. A
            // non-numeric value makes Integer.parseInt throw NumberFormatException out of
            // onCreate.
            if (netInfo != null && netInfo.isAvailable()) {
                // 网络可用
                MobclickAgent.updateOnlineConfig(this);
                String price_str = MobclickAgent.getConfigParams(this, "price");
                if (!TextUtils.isEmpty(price_str)) {
                    // This local price shadows the field, and only the preference is written here.
                    int price = Integer.parseInt(price_str);
                    PreferenceUtils.putInt(this, "price", price);
                }
                String point_str = MobclickAgent.getConfigParams(this, "point");
                if (!TextUtils.isEmpty(point_str)) {
                    int point_threshold = Integer.parseInt(point_str);
                    PreferenceUtils.putInt(this, "point", point_threshold);
                }
            }
            // 使用在线参数覆盖默认参数
            price = PreferenceUtils.getInt(this, "price", 10);
            pointThreshold = PreferenceUtils.getInt(this, "point", 30);
            pointsView.setText(getString(R.string.points_current_desc, currentPoints));
            priceView.setText(getString(R.string.points_tip_desc, String.valueOf(pointThreshold)));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PointsManager.getInstance(this).unRegisterPointsEarnNotify(this);
        OffersManager.getInstance(this).onAppExit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this); // 统计时长
    }

    @Override
    public void onPointEarn(Context context, EarnPointsOrderList list) {
        // 得到当前的积分数上更新到ui上
        currentPoints = PointsManager.getInstance(this).queryPoints();
        pointsView.setText(getString(R.string.points_current_desc, currentPoints));
        // 判断是否达到购买Vip的资格
        if (currentPoints >= pointThreshold) {
            Toast.makeText(this, R.string.vip_success_prompt, Toast.LENGTH_SHORT).show();
            vipBadge.setBackgroundResource(R.drawable.badge);
            vipStatusView.setText(R.string.vip_status);
            priceView.setText(R.string.vip_status_disable);
            // 更新bmob后台的记录
            User currentUser = User.getCurrentUser(this, User.class);
            currentUser.setVip(true);
            currentUser.setBuyDate(VipUtils.formatDate(VipUtils.DATE_FORMAT, new Date()));
            currentUser.update(this, new PointsVipUpdateCallback(this));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this); // 统计时长
    }
}
