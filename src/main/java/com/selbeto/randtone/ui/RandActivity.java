/*
 * Main settings screen for turning random ringtones on or off for calls, WeChat messages and
 * alarms, kept in step with whether the app's accessibility service is enabled. Row clicks,
 * onActivityResult and syncSwitchStates all act by calling setChecked on a checkbox, so
 * onCheckedChanged does the real work: it stores the flag in RandToneSettings, starts or stops the
 * feature's service, and posts or cancels one shared ongoing notification with id 200. At creation
 * it registers notification channels, initialises the WeChat and payment SDKs, and sends
 * background requests through ApiRequest for online parameters, upgrade data and, when logged in,
 * VIP state. Each onResume re-syncs the switches, refreshes the VIP badge and dialog, rechecks a
 * pending payment and repeats the permission prompts.
 */
package com.selbeto.randtone.ui;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.base.bj.paysdk.utils.TrPay;
import com.selbeto.randtone.R;
import com.selbeto.randtone.base.BaseActivity;
import com.selbeto.randtone.api.ApiRequest;
import com.selbeto.randtone.services.AlarmServices;
import com.selbeto.randtone.services.CallServices;
import com.selbeto.randtone.services.DownloadService;
import com.selbeto.randtone.services.RandToneSettings;
import com.selbeto.randtone.utils.AppUtils;
import com.selbeto.randtone.utils.NetworkUtils;
import com.selbeto.randtone.utils.SettingsUtils;
import com.selbeto.randtone.utils.UserPrefs;
import com.selbeto.randtone.utils.permission.PermissionCallback;
import com.selbeto.randtone.utils.permission.PermissionHelper;
import com.selbeto.randtone.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RandActivity extends BaseActivity implements View.OnClickListener, AccessibilityManager.AccessibilityStateChangeListener, CompoundButton.OnCheckedChangeListener {
    /**
     * System accessibility manager, used both to list enabled services and to deliver
     * onAccessibilityStateChanged; the listener is added in onCreate and removed in onDestroy.
     */
    private AccessibilityManager accessibilityManager;

    /**
     * Each feature has a clickable row and a checkbox; clicking the row flips the checkbox through
     * setChecked, and the checkbox listener does the actual storing and service work.
     */
    private View callRandLayout;
    private CheckBox callRandSwitch;
    private View wechatRandLayout;
    private CheckBox wechatRandSwitch;
    private View alarmRandLayout;
    private CheckBox alarmRandSwitch;

    /**
     * Rows that open the per-feature ringtone management screens; onClick only lets them through
     * when a login is stored and the network is connected.
     */
    private View callRandMgrLayout;
    private View wechatRandMgrLayout;
    private View alarmRandMgrLayout;

    /**
     * Row and checkbox for the ongoing notification; the checkbox state is restored from
     * RandToneSettings in initViews.
     */
    private View notificationEnableLayout;
    private CheckBox notificationEnableSwitch;

    private View setRandomMethodLayout;
    private TextView setRandomMethodSummary;
    private View tutorialsLayout;
    /**
     * Choices shown in the random-method dialog; the index of the chosen entry is what gets stored
     * under random_method_key.
     */
    private String[] randomMethodArray;
    /**
     * Pending choice in the random-method dialog, kept in a field because the anonymous item and
     * OK listeners must share and change it; it is reset to the saved value each time the dialog
     * opens.
     */
    private int selectedRandomMethod = 0;

    private View layoutMy;
    /**
     * Badge shown while the cached expire status is "1"; hidden when it is "-1" or no login is
     * stored.
     */
    private ImageView imgVip;

    /**
     * Summary texts indexed by the same random_method_key value as randomMethodArray, so both
     * arrays need the same order and must be longer than any stored index.
     */
    private String[] summaryRandomMethodArray;
    /**
     * Built lazily once and then reused, so repeated calls from onResume and the switch listeners
     * show the same dialog instance.
     */
    private AlertDialog writeSettingsDialog;
    /**
     * Also built once and kept, which lets fetchUserInfo and checkPayStatus dismiss it when the
     * server reports a valid VIP status.
     */
    private AlertDialog vipDialog;

    /**
     * WeChat API handle created and registered in initData; it is not read again anywhere in this
     * class.
     */
    private IWXAPI wxApi;

    /**
     * Prompts for the write-settings special permission, which only exists from Android 6.0 (M);
     * below M, or once Settings.System.canWrite returns true, the method does nothing.
     */
    private void showWriteSettingsDialog() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(RandActivity.this)) {
                if (writeSettingsDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setIcon(R.drawable.ic_dialog_alert);
                    builder.setTitle(R.string.remind);
                    builder.setMessage("请开启百变铃声修改系统设置的权限，此权限是为了来电以后随机铃声请务必开启，否则铃声无法随机");
                    builder.setPositiveButton("", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The positive button opens the system page for granting
                            // write-settings access; the package: URI makes that page open for
                            // this app directly instead of the full app list.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    });
                    writeSettingsDialog = builder.create();
                }
                writeSettingsDialog.show();
            }
        }
    }

    /**
     * 根据无障碍服务的状态变更开关
     */
    private void syncSwitchStates() {
        // When the service is on, each checkbox mirrors its stored flag; setChecked only fires
        // onCheckedChanged when the value actually changes, so matching states start no services
        // and post no notifications.
        if (isAccessibilityServiceEnabled()) {
            if (!RandToneSettings.getInstance(RandActivity.this).isCallRandEnabled(context)) {
                callRandSwitch.setChecked(false);
            } else {
                callRandSwitch.setChecked(true);
            }
            if (!RandToneSettings.getInstance(RandActivity.this).isWechatRandEnabled(context)) {
                wechatRandSwitch.setChecked(false);
            } else {
                wechatRandSwitch.setChecked(true);
            }
            if (!RandToneSettings.getInstance(RandActivity.this).isAlarmRandEnabled(context)) {
                alarmRandSwitch.setChecked(false);
            } else {
                alarmRandSwitch.setChecked(true);
            }
        } else {
            // Without the accessibility service no feature can run, so every switch is unchecked
            // and every flag stored as false. Unchecking a checked switch also runs
            // onCheckedChanged, which stops CallServices or AlarmServices; its notification step
            // is skipped here because that step also requires the service to be enabled.
            callRandSwitch.setChecked(false);
            RandToneSettings.getInstance(RandActivity.this).setCallRandEnabled(this, false);
            wechatRandSwitch.setChecked(false);
            RandToneSettings.getInstance(RandActivity.this).setWechatRandEnabled(this, false);
            alarmRandSwitch.setChecked(false);
            RandToneSettings.getInstance(RandActivity.this).setAlarmRandEnabled(this, false);
        }

    }

    /**
     * Returns true when this app's RandToneService is among the enabled accessibility services
     * that report generic feedback; an empty list gives false. The id is matched in short
     * component form, for example "com.selbeto.randtone/.services.RandToneService" for this
     * package.
     */
    private boolean isAccessibilityServiceEnabled() {
        List<AccessibilityServiceInfo> accessibilityServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);
        for (AccessibilityServiceInfo info : accessibilityServices) {
            if (info.getId().equals(getPackageName() + "/.services.RandToneService")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the accessibility manager when accessibility as a whole is turned on or off, so
     * the switches are re-synced to the new state.
     */
    @Override
    public void onAccessibilityStateChanged(boolean enabled) {
        syncSwitchStates();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rand);

        accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Paired with the removal in onDestroy so the manager does not keep a reference to a
        // destroyed activity.
        accessibilityManager.addAccessibilityStateChangeListener(this);

        // initViews has to run before initData and onResume, because syncSwitchStates and the
        // network callbacks use the view fields it fills.
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        accessibilityManager.removeAccessibilityStateChangeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 101, 102 and 103 come from the accessibility-settings launches in onClick
        // for the call, WeChat and alarm rows. resultCode is ignored because that settings screen
        // returns nothing useful; the service state is checked again, and only if it is now
        // enabled is the matching switch checked, which stores the flag and starts the feature
        // through onCheckedChanged.
        if (requestCode == 101) {
            if (isAccessibilityServiceEnabled()) {
                callRandSwitch.setChecked(true);
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // Vibration pattern: wait 0 ms, then vibrate 50 ms; repeat index -1 plays it once
                // as a short confirmation buzz.
                long[] pattern = { 0, 50 };
                vibrator.vibrate(pattern, -1);
                Toast.makeText(context, R.string.call_ringtone_toast_on, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 102) {
            if (isAccessibilityServiceEnabled()) {
                wechatRandSwitch.setChecked(true);
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                long[] pattern = { 0, 50 };
                vibrator.vibrate(pattern, -1);
                Toast.makeText(context, R.string.wechat_ringtone_toast_on, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 103) {
            if (isAccessibilityServiceEnabled()) {
                alarmRandSwitch.setChecked(true);
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                long[] pattern = { 0, 50 };
                vibrator.vibrate(pattern, -1);
                Toast.makeText(context, R.string.alarm_ringtone_toast_on, Toast.LENGTH_SHORT).show();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void initViews() {
        super.initViews();
        callRandLayout = (View) findViewById(R.id.call_rand_layout);
        callRandLayout.setOnClickListener(this);
        callRandSwitch = (CheckBox) findViewById(R.id.call_rand_switch);
        callRandSwitch.setOnCheckedChangeListener(this);

        wechatRandLayout = (View) findViewById(R.id.wechat_rand_layout);
        wechatRandLayout.setOnClickListener(this);
        wechatRandSwitch = (CheckBox) findViewById(R.id.wechat_rand_switch);
        wechatRandSwitch.setOnCheckedChangeListener(this);
        
        alarmRandLayout = (View) findViewById(R.id.alarm_rand_layout);
        alarmRandLayout.setOnClickListener(this);
        // The alarm row and the alarm management row are both set to GONE, so the user cannot
        // reach either of them from this screen.
        alarmRandLayout.setVisibility(View.GONE);
        alarmRandSwitch = (CheckBox) findViewById(R.id.alarm_rand_switch);
        alarmRandSwitch.setOnCheckedChangeListener(this);

        callRandMgrLayout = (View) findViewById(R.id.call_rand_mgr_layout);
        callRandMgrLayout.setOnClickListener(this);

        wechatRandMgrLayout = (View) findViewById(R.id.wechat_rand_mgr_layout);
        wechatRandMgrLayout.setOnClickListener(this);
        
        alarmRandMgrLayout = (View) findViewById(R.id.alarm_rand_mgr_layout);
        alarmRandMgrLayout.setOnClickListener(this);
        alarmRandMgrLayout.setVisibility(View.GONE);

        notificationEnableLayout = (View) findViewById(R.id.notification_enable_layout);
        notificationEnableLayout.setOnClickListener(this);
        notificationEnableSwitch = (CheckBox) findViewById(R.id.notification_enable_switch);
        notificationEnableSwitch.setOnCheckedChangeListener(this);
        // The listener is attached before this setChecked, so when the stored flag is true the
        // unchecked-to-checked change runs onCheckedChanged, which rewrites the same flag and, if
        // the accessibility service is on, posts notification 200 during startup.
        notificationEnableSwitch.setChecked(RandToneSettings.getInstance(RandActivity.this).isNotificationEnabled(context));
        
        setRandomMethodLayout = (View) findViewById(R.id.set_random_method_layout);
        setRandomMethodLayout.setOnClickListener(this);
        setRandomMethodSummary = (TextView) findViewById(R.id.set_random_method_summary);
        tutorialsLayout = (View) findViewById(R.id.tutorials_layout);
        tutorialsLayout.setOnClickListener(this);

        layoutMy = (View) findViewById(R.id.layout_my);
        layoutMy.setOnClickListener(this);

        imgVip = (ImageView) findViewById(R.id.img_vip);
    }

    @Override
    public void initData() {
        super.initData();
        // The app id goes through AppUtils.decryptText, and the same result is used both to create
        // and to register the API.
        wxApi = WXAPIFactory.createWXAPI(this, AppUtils.decryptText(WXEntryActivity.appId));
        wxApi.registerApp(AppUtils.decryptText(WXEntryActivity.appId));

        // Both random-method arrays are loaded here, before onResume indexes
        // summaryRandomMethodArray with the stored random_method_key.
        randomMethodArray = getResources().getStringArray(R.array.random_method_array);
        summaryRandomMethodArray = getResources().getStringArray(R.array.summary_random_method_array);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8.0 (O) a notification must name an existing channel; "service" at default
        // importance is the channel used for notification 200 in onCheckedChanged, and "upgrade"
        // is created at low importance but not used in this class.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            List<NotificationChannel> listNotificationChannel = new ArrayList<>();
            listNotificationChannel.add(new NotificationChannel(
                    "service", "", NotificationManager.IMPORTANCE_DEFAULT));
            listNotificationChannel.add(new NotificationChannel(
                    "upgrade", "", NotificationManager.IMPORTANCE_LOW));
            notificationManager.createNotificationChannels(listNotificationChannel);
        }

        // Initialises the payment SDK with a value from AppUtils.decryptText and the app name.
        TrPay.getInstance(this).initPaySdk(AppUtils.decryptText(""), getString(R.string.app_name));

        // The requests are sent without waiting and answer later through OkHttp callbacks; user
        // info is only requested when a login is stored, because that request needs the stored
        // openId and token.
        fetchOnlineParams();
        checkUpgrade();

        if (AppUtils.isLoggedIn(context)) {
            fetchUserInfo();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Runs for every checkbox change, both user taps and setChecked calls in this class. For
        // each feature it first stores the flag, then starts or stops the feature's service, and
        // finally handles notification 200, shared by all features, but only when the notification
        // setting and the accessibility service are both on.
        NotificationManager systemService = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        switch (buttonView.getId()) {
            case R.id.call_rand_switch:
                RandToneSettings.getInstance(RandActivity.this).setCallRandEnabled(RandActivity.this, isChecked);
                // Turning call randomisation on starts CallServices and then asks for the
                // write-settings permission if it is still missing; turning it off stops the
                // service.
                if (isChecked) {
                    startService(new Intent(context, CallServices.class));
                    showWriteSettingsDialog();
                } else {
                    stopService(new Intent(context, CallServices.class));
                }
                if (RandToneSettings.getInstance(this).isNotificationEnabled(this)) {
                    if (isAccessibilityServiceEnabled()) {
                        if (isChecked) {
                            // Tapping the notification reopens this activity. The PendingIntent
                            // uses request code 0 with FLAG_UPDATE_CURRENT, so every post in this
                            // method reuses and refreshes the same PendingIntent.
                            Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
                            notificationIntent.setClassName(getPackageName(), RandActivity.class.getName());
                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                            PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            Notification.Builder builder = new Notification.Builder(context);
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                builder.setChannelId("service");
                            }
                            builder.setContentTitle(getString(R.string.app_name));
                            builder.setContentText(getString(R.string.app_main_text));
                            builder.setContentIntent(intent);
                            Notification notification = builder.build();
                            // The small icon is set on the built object through the icon field,
                            // and FLAG_NO_CLEAR keeps clear-all actions from removing the
                            // notification.
                            notification.icon = R.drawable.ic_launcher;
                            notification.flags |= Notification.FLAG_NO_CLEAR;
                            // Posting again with the same id 200 replaces the existing
                            // notification rather than adding a second one.
                            systemService.notify(200, notification);
                        } else {
                            // Turning one feature off cancels the shared notification only when
                            // the other two flags are also off. Example: switching calls off while
                            // WeChat is still on leaves notification 200 showing; with WeChat and
                            // alarm both off it is cancelled.
                            if (!RandToneSettings.getInstance(RandActivity.this).isWechatRandEnabled(RandActivity.this) && !RandToneSettings.getInstance(RandActivity.this).isAlarmRandEnabled(RandActivity.this)) {
                                systemService.cancel(200);
                            }
                        }
                    }
                }
                break;
            case R.id.wechat_rand_switch:
                // The WeChat feature starts no service of its own here; switching it on only asks
                // for write-settings access and stores the flag.
                if (isChecked) {
                    showWriteSettingsDialog();
                }
                RandToneSettings.getInstance(RandActivity.this).setWechatRandEnabled(RandActivity.this, isChecked);
                if (RandToneSettings.getInstance(this).isNotificationEnabled(this)) {

                    if (isAccessibilityServiceEnabled()) {
                        if (isChecked) {
                            Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
                            notificationIntent.setClassName(getPackageName(), RandActivity.class.getName());
                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                            PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            Notification.Builder builder = new Notification.Builder(context);
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                builder.setChannelId("service");
                            }
                            builder.setContentTitle(getString(R.string.app_name));
                            builder.setContentText(getString(R.string.app_main_text));
                            builder.setContentIntent(intent);
                            Notification notification = builder.build();
                            notification.icon = R.drawable.ic_launcher;
                            notification.flags |= Notification.FLAG_NO_CLEAR;
                            systemService.notify(200, notification);
                        } else {
                            // Same rule as for calls: the notification goes away only when calls
                            // and alarms are off as well.
                            if (!RandToneSettings.getInstance(RandActivity.this).isCallRandEnabled(RandActivity.this) && !RandToneSettings.getInstance(RandActivity.this).isAlarmRandEnabled(RandActivity.this)) {
                                systemService.cancel(200);
                            }
                        }
                    }
                }
                break;
            case R.id.alarm_rand_switch:
                // Alarm randomisation starts or stops AlarmServices but, unlike the other two
                // features, does not ask for write-settings access.
                RandToneSettings.getInstance(RandActivity.this).setAlarmRandEnabled(RandActivity.this, isChecked);
                if (isChecked) {
                    startService(new Intent(context, AlarmServices.class));
                } else {
                    stopService(new Intent(context, AlarmServices.class));
                }
                if (RandToneSettings.getInstance(this).isNotificationEnabled(this)) {
                    if (isAccessibilityServiceEnabled()) {
                        if (isChecked) {
                            Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
                            notificationIntent.setClassName(getPackageName(), RandActivity.class.getName());
                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                            PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            Notification.Builder builder = new Notification.Builder(context);
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                builder.setChannelId("service");
                            }
                            builder.setContentTitle(getString(R.string.app_name));
                            builder.setContentText(getString(R.string.app_main_text));
                            builder.setContentIntent(intent);
                            Notification notification = builder.build();
                            notification.icon = R.drawable.ic_launcher;
                            notification.flags |= Notification.FLAG_NO_CLEAR;
                            systemService.notify(200, notification);
                        } else {
                            if (!RandToneSettings.getInstance(RandActivity.this).isCallRandEnabled(RandActivity.this) && !RandToneSettings.getInstance(RandActivity.this).isWechatRandEnabled(RandActivity.this)) {
                                systemService.cancel(200);
                            }
                        }
                    }
                }
                break;
            case R.id.notification_enable_switch:
                // The notification setting is stored first; the notification is then shown or
                // removed directly, no matter which features are on, as long as the accessibility
                // service is enabled.
                RandToneSettings.getInstance(this).setNotificationEnabled(this, isChecked);
                if (isAccessibilityServiceEnabled()) {
                    if (isChecked) {
                        Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
                        notificationIntent.setClassName(getPackageName(), RandActivity.class.getName());
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        Notification.Builder builder = new Notification.Builder(context);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            builder.setChannelId("service");
                        }
                        builder.setContentTitle(getString(R.string.app_name));
                        builder.setContentText(getString(R.string.app_main_text));
                        builder.setContentIntent(intent);
                        Notification notification = builder.build();
                        notification.icon = R.drawable.ic_launcher;
                        notification.flags |= Notification.FLAG_NO_CLEAR;
                        // Only this path sets default sound and vibration; posts from the feature
                        // switches leave the defaults unset.
                        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
                        systemService.notify(200, notification);
                    } else {
                        // Switching notifications off cancels id 200 unconditionally, whatever
                        // features are still on.
                        systemService.cancel(200);
                    }
                }
                break;
        }
    }

    /**
     * 获取在线参数
     */
    private void fetchOnlineParams() {
        // The UI work in this callback, the error toast, goes through runOnUiThread. Network
        // failures are ignored, leaving previously saved values in place.
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is read into a string before logging and
                // parsing; an empty body skips everything.
                String result = response.body().string();
                Log.w("RandTone", "getOnlineParams response: " + result);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        // Expected shape is an object with a boolean success and, when true, a
                        // message object; a missing success or message key throws JSONException
                        // and leads to the toast below.
                        JSONObject jsonObject = new JSONObject(result);
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            JSONObject message = jsonObject.getJSONObject("message");
                            // Each known key is saved to SettingsUtils in its string form only
                            // when present, so keys the server leaves out keep their last stored
                            // value, and a success of false saves nothing.
                            if (message.has("wechat_pay")) {
                                SettingsUtils.saveString(context, "wechat_pay", message.get("wechat_pay").toString());
                            }
                            if (message.has("wechat_text")) {
                                SettingsUtils.saveString(context, "wechat_text", message.get("wechat_text").toString());
                            }
                            if (message.has("")) {
                                SettingsUtils.saveString(context, "", message.get("").toString());
                            }
                            if (message.has("trpay")) {
                                SettingsUtils.saveString(context, "trpay", message.get("trpay").toString());
                            }
                            if (message.has("support_us")) {
                                SettingsUtils.saveString(context, "support_us", message.get("support_us").toString());
                            }
                            if (message.has("app_main_page")) {
                                SettingsUtils.saveString(context, "app_main_page", message.get("app_main_page").toString());
                            }
                            if (message.has("pay_tips")) {
                                SettingsUtils.saveString(context, "pay_tips", message.get("pay_tips").toString());
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "数据异常，请联系开发者", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        };

        JSONObject jsonObj;
        try {
            // The request carries only the stored token; ApiRequest sends it to the
            // getOnlineParams endpoint with the callback above.
            jsonObj = new JSONObject();
            jsonObj.put("token", UserPrefs.getToken(context));
            ApiRequest request = new ApiRequest(context, "getOnlineParams", callback);
            request.send(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查更新
     */
    private void checkUpgrade() {
        // Network failures, empty bodies, success false and parse errors all end silently, with no
        // dialog shown.
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                Log.w("RandTone", "upgrade response: " + result);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            JSONObject message = jsonObject.getJSONObject("message");
                            // All four fields are required; if any is missing, getString or
                            // getBoolean throws and the dialog is never shown. No version
                            // comparison happens on this side: any success response leads to the
                            // dialog.
                            final String upgradeLog = message.getString("upgradeLog");
                            final String upgradeUrl = message.getString("upgradeUrl");
                            final boolean upgradeForces = message.getBoolean("upgradeForces");
                            final String versionCode = message.getString("versionCode");
                            // 异步弹出升级的对话框
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setIcon(R.drawable.ic_dialog_alert);
                                    builder.setTitle(R.string.remind);
                                    builder.setMessage(upgradeLog);
                                    builder.setPositiveButton(R.string.upgrade_text, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // The download is handed to DownloadService with the
                                            // URL, a title made from package name and versionCode,
                                            // and auto-install turned on. Example: package
                                            // com.selbeto.randtone with versionCode "12" gives the
                                            // title "com.selbeto.randtone_12".
                                            Intent intent = new Intent(context, DownloadService.class);
                                            intent.putExtra("url_key", upgradeUrl);
                                            intent.putExtra("title_key", getPackageName() + "_" + versionCode);
                                            intent.putExtra("is_auto_install_key", true);
                                            context.startService(intent);
                                        }
                                    });
                                    // A forced upgrade gets no cancel button, and because the
                                    // dialog also cannot be dismissed by back or outside taps, the
                                    // upgrade button is the only way to close it.
                                    if (!upgradeForces) {
                                        builder.setNegativeButton(R.string.cancel_btn_text, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                    builder.setCancelable(false);
                                    builder.create();
                                    builder.show();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject();
            // The current version code is sent as a string together with the token.
            jsonObj.put("versionCode", String.valueOf(AppUtils.getVersionCode(context)));
            jsonObj.put("token", UserPrefs.getToken(context));
            ApiRequest request = new ApiRequest(context, "upgrade", callback);
            request.send(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 检查是否需要更新Vip显示状态
        if (AppUtils.isLoggedIn(context)) {
            // Uses the expire status cached by fetchUserInfo or checkPayStatus: "-1" hides the
            // badge and shows the VIP dialog, "1" shows the badge, and any other value leaves the
            // badge as it was.
            String expireStatus = UserPrefs.getExpireStatus(context);
            if ("-1".equals(expireStatus)) { // 过期状态
                imgVip.setVisibility(View.GONE);
                showVipDialog();
            } else if ("1".equals(expireStatus)) { // 未过期状态
                imgVip.setVisibility(View.VISIBLE);
            }

            // 检查是否有Vip支付状态更新
            boolean isVIP = SettingsUtils.getInt(context, "pay_status", 0) == 1;
            // A stored pay_status of 1 means a payment still has to be confirmed with the server;
            // checkPayStatus resets it to 0 only on a success reply, so the check repeats on every
            // resume until then.
            if (isVIP) {
                checkPayStatus();
            }
        } else {
            // With no stored login the badge is always hidden.
            imgVip.setVisibility(View.GONE);
        }

        // 根据无障碍服务状态同步开关
        syncSwitchStates();
        // The switches are re-synced on every resume because the user may have changed the
        // accessibility service in system settings meanwhile. The stored method index defaults to
        // 0 and has to be a valid index into summaryRandomMethodArray.
        int randomMethodType = SettingsUtils.getInt(context, "random_method_key", 0);
        setRandomMethodSummary.setText(summaryRandomMethodArray[randomMethodType]);

        // Asks for storage write access on each resume through PermissionHelper with the given
        // dialog text; both callbacks are empty, so the outcome changes nothing in this class.
        PermissionHelper.PermissionDialogInfo permissionDialogInfo
                = new PermissionHelper.PermissionDialogInfo(getString(R.string.remind), "请开启百变铃声读取手机存储的权限，此权限是为了读取音乐文件", "", "");
        PermissionHelper.requestPermissions(getApplication(), new PermissionCallback() {
            @Override
            public void onGranted(String[] permissions) {
            }

            @Override
            public void onDenied(String[] permissions) {
            }
        }, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, true, permissionDialogInfo);

        // 检查系统权限是否需要更新
        boolean callRand = RandToneSettings.getInstance(this).isCallRandEnabled(context);
        // The write-settings prompt is repeated only for the call and WeChat features; the alarm
        // feature alone does not trigger it, matching onCheckedChanged.
        boolean wechatRand = RandToneSettings.getInstance(this).isWechatRandEnabled(context);
        if (callRand || wechatRand) {
            showWriteSettingsDialog();
        }
    }

    /**
     * Asks the server for the user's VIP expiry using openId and token, caches expiredAt and
     * expireStatus in UserPrefs, and updates the badge and VIP dialog on the UI thread. A
     * success-false reply whose code matches one of the listed values clears the stored login and
     * hides the badge; any other code is ignored.
     */
    private void fetchUserInfo() {
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                Log.w("RandTone", "getUserInfo response: " + result);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        final boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            JSONObject jsonMessage = jsonObject.getJSONObject("message");
                            final String expiredAt = jsonMessage.getString("expiredAt");
                            final String expireStatus = jsonMessage.getString("expireStatus");
                            // Both values are stored before the UI update, so the next onResume
                            // sees the same status even if this screen is not in front now.
                            UserPrefs.setExpiredAt(context, expiredAt);
                            UserPrefs.setExpireStatus(context, expireStatus);

                            // 异步更新Vip显示状态
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if ("-1".equals(expireStatus)) { // 过期状态
                                        imgVip.setVisibility(View.GONE);
                                        showVipDialog(); //弹出对话框
                                    } else if ("1".equals(expireStatus)) { // 未过期状态
                                        // vipDialog is only created by showVipDialog, so it can
                                        // still be null here when the status was never "-1".
                                        if (vipDialog != null) { vipDialog.dismiss(); } //关闭对话框
                                        imgVip.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        } else {
                            // A failure reply without a code key throws JSONException, which is
                            // only logged.
                            String code = jsonObject.getString("code");
                            if ("".equals(code)
                                    || "".equals(code)
                                    || "".equals(code)
                                    || "".equals(code)) {
                                AppUtils.clearLoginInfo(context); // 清除登陆信息
                                // 异步更新显示
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 已退出登陆
                                        imgVip.setVisibility(View.GONE);
                                        Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("openId", UserPrefs.getOpenId(context));
            jsonObj.put("token", UserPrefs.getToken(context));
            ApiRequest request = new ApiRequest(context, "getUserInfo", callback);
            request.send(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the non-cancelable VIP reminder once and reuses it; the pay button opens
     * PayVipActivity and the cancel button just closes it. It is called when the expire status is
     * "-1".
     */
    private void showVipDialog() {
        if (vipDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIcon(R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.remind);
            builder.setMessage(getString(R.string.pay_desc));
            builder.setPositiveButton(R.string.pay_text, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(context, PayVipActivity.class);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton(R.string.cancel_btn_text, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            vipDialog = builder.create();
        }
        vipDialog.show();
    }

    /**
     * Confirms a pending payment with the server. On success it clears pay_status first, so
     * onResume stops calling this, then stores the returned expiry data and shows the badge
     * whatever expireStatus says; failures and success false keep pay_status at 1, so the check
     * runs again on the next resume.
     */
    private void checkPayStatus() {
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                Log.w("RandTone", "xxx response: " + result);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            // 恢复再次支付信息
                            SettingsUtils.saveInt(context, "pay_status", 0);
                            JSONObject message = jsonObject.getJSONObject("message");
                            final String expiredAt = message.getString("expiredAt");
                            final String expireStatus = message.getString("expireStatus");
                            UserPrefs.setExpiredAt(context, expiredAt);
                            UserPrefs.setExpireStatus(context, expireStatus);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 成功
                                    if (vipDialog != null) { vipDialog.dismiss(); }
                                    imgVip.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("openId", UserPrefs.getOpenId(context));
            // type is sent as the number 365, and outTradeNo gets a fresh random UUID with a vip_
            // prefix on each call, for example vip_123e4567-e89b-12d3-a456-426614174000.
            jsonObj.put("type", 365); //支付类型
            jsonObj.put("token", UserPrefs.getToken(context));
            jsonObj.put("outTradeNo", "vip_" + UUID.randomUUID());
            ApiRequest request = new ApiRequest(context, AppUtils.decryptText(""), callback);
            request.send(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.layout_my:
                // The profile screen needs both a stored login and a network connection; if either
                // is missing, the login screen opens instead.
                if (!AppUtils.isLoggedIn(context)) {
                    intent = new Intent(context, LoginActivity.class);
                    startActivity(intent);
                } else if (!NetworkUtils.isNetworkConnected(context)) {
                    intent = new Intent(context, LoginActivity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(RandActivity.this, UserInfoActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.call_rand_layout:
                // The stored flag, not the checkbox, decides which way the toggle goes.
                if (!RandToneSettings.getInstance(RandActivity.this).isCallRandEnabled(context)) {
                    if (isAccessibilityServiceEnabled()) {
                        callRandSwitch.setChecked(true);
                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        long[] pattern = { 0, 50 };
                        vibrator.vibrate(pattern, -1);
                        Toast.makeText(context, R.string.call_ringtone_toast_on, Toast.LENGTH_SHORT).show();
                    } else {
                        // Without the accessibility service the feature cannot be turned on, so
                        // the user is shown how to enable it; the message is HTML so that the menu
                        // names appear larger and in blue.
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                        dialogBuilder.setIcon(R.drawable.ic_dialog_alert);
                        dialogBuilder.setTitle(R.string.remind);
                        dialogBuilder.setMessage(Html.fromHtml("请选择" + "“<big><font color='#2681C7'>" + "辅助功能" + "</font></big>" + "”" + "☞"
                                + "“<big><font color='#2681C7'>" + "百变铃声" + "</font></big>" + "”" + "（有的系统是“辅助功能”☞“无障碍”☞“百变铃声”）"
                                + "，打开辅助服务"));
                        dialogBuilder.setPositiveButton("我知道了，去开启", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // The settings screen is started for result with code 101 so
                                    // that onActivityResult can check the service again and switch
                                    // the call feature on; a device without such a screen throws
                                    // here, which is caught and reported with a toast.
                                    Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                    startActivityForResult(intent, 101);
                                } catch (Exception e) {
                                    Toast.makeText(RandActivity.this, "您的手机不支持辅助服务", Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                        });
                        dialogBuilder.create();
                        dialogBuilder.show();
                    }
                } else {
                    // Turning a feature off needs no accessibility check.
                    callRandSwitch.setChecked(false);
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    long[] pattern = { 0, 50 };
                    vibrator.vibrate(pattern, -1);
                    Toast.makeText(context, R.string.call_ringtone_toast_off, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.wechat_rand_layout:
                if (!RandToneSettings.getInstance(RandActivity.this).isWechatRandEnabled(context)) {
                    if (isAccessibilityServiceEnabled()) {
                        wechatRandSwitch.setChecked(true);
                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        long[] pattern = { 0, 50 };
                        vibrator.vibrate(pattern, -1);
                        Toast.makeText(context, R.string.wechat_ringtone_toast_on, Toast.LENGTH_SHORT).show();
                    } else {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                        dialogBuilder.setIcon(R.drawable.ic_dialog_alert);
                        dialogBuilder.setTitle(R.string.remind);
                        dialogBuilder.setMessage(Html.fromHtml("请选择" + "“<big><font color='#2681C7'>" + "辅助功能" + "</font></big>" + "”" + "☞"
                                + "“<big><font color='#2681C7'>" + "百变铃声" + "</font></big>" + "”" + "（有的系统是“辅助功能”☞“无障碍”☞“百变铃声”）"
                                + "，打开辅助服务"));
                        dialogBuilder.setPositiveButton("我知道了，去开启", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                    // Code 102 makes onActivityResult switch the WeChat feature on
                                    // once the service is enabled.
                                    startActivityForResult(intent, 102);
                                } catch (Exception e) {
                                    Toast.makeText(RandActivity.this, "您的手机不支持辅助服务", Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                        });
                        dialogBuilder.create();
                        dialogBuilder.show();
                    }
                } else {
                    wechatRandSwitch.setChecked(false);
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    long[] pattern = { 0, 50 };
                    vibrator.vibrate(pattern, -1);
                    Toast.makeText(context, R.string.wechat_ringtone_toast_off, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.alarm_rand_layout:
                if (!RandToneSettings.getInstance(RandActivity.this).isAlarmRandEnabled(context)) {
                    if (isAccessibilityServiceEnabled()) {
                        alarmRandSwitch.setChecked(true);
                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        long[] pattern = { 0, 50 };
                        vibrator.vibrate(pattern, -1);
                        Toast.makeText(context, R.string.alarm_ringtone_toast_on, Toast.LENGTH_SHORT).show();
                    } else {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                        dialogBuilder.setIcon(R.drawable.ic_dialog_alert);
                        dialogBuilder.setTitle(R.string.remind);
                        dialogBuilder.setMessage(Html.fromHtml("请选择" + "“<big><font color='#2681C7'>" + "辅助功能" + "</font></big>" + "”" + "☞"
                                + "“<big><font color='#2681C7'>" + "百变铃声" + "</font></big>" + "”" + "（有的系统是“辅助功能”☞“无障碍”☞“百变铃声”）"
                                + "，打开辅助服务"));
                        dialogBuilder.setPositiveButton("我知道了，去开启", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                    // Code 103 maps back to the alarm switch in onActivityResult.
                                    startActivityForResult(intent, 103);
                                } catch (Exception e) {
                                    Toast.makeText(RandActivity.this, "您的手机不支持辅助服务", Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                        });
                        dialogBuilder.create();
                        dialogBuilder.show();
                    }
                } else {
                    alarmRandSwitch.setChecked(false);
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    long[] pattern = { 0, 50 };
                    vibrator.vibrate(pattern, -1);
                    Toast.makeText(context, R.string.alarm_ringtone_toast_off, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.call_rand_mgr_layout:
                // Each management screen uses the same gate as the profile row: a stored login and
                // a network connection, otherwise the login screen.
                if (!AppUtils.isLoggedIn(context)) {
                    intent = new Intent(context, LoginActivity.class);
                    startActivity(intent);
                } else if (!NetworkUtils.isNetworkConnected(context)) {
                    intent = new Intent(context, LoginActivity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(RandActivity.this, CallTonesMgrActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.wechat_rand_mgr_layout:
                if (!AppUtils.isLoggedIn(context)) {
                    intent = new Intent(context, LoginActivity.class);
                    startActivity(intent);
                } else if (!NetworkUtils.isNetworkConnected(context)) {
                    intent = new Intent(context, LoginActivity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(RandActivity.this, WechatTonesMgrActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.alarm_rand_mgr_layout:
                if (!AppUtils.isLoggedIn(context)) {
                    intent = new Intent(context, LoginActivity.class);
                    startActivity(intent);
                } else if (!NetworkUtils.isNetworkConnected(context)) {
                    intent = new Intent(context, LoginActivity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(RandActivity.this, AlarmTonesMgrActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.notification_enable_layout:
                // Flips the notification switch against the stored setting; the switch listener
                // then stores the new value and posts or cancels notification 200.
                if (!RandToneSettings.getInstance(RandActivity.this).isNotificationEnabled(context)) {
                    notificationEnableSwitch.setChecked(true);
                } else {
                    notificationEnableSwitch.setChecked(false);
                }
                break;
            case R.id.set_random_method_layout:
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setTitle(R.string.set_random_method_tip);
                // The dialog opens on the saved method, and selectedRandomMethod is reset to it so
                // that pressing OK without picking keeps the old value.
                int oldRandomMethod = SettingsUtils.getInt(context, "random_method_key", 0);
                selectedRandomMethod = oldRandomMethod;
                dialogBuilder.setSingleChoiceItems(randomMethodArray, oldRandomMethod, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A tap only records the choice; nothing is saved until OK is pressed.
                        selectedRandomMethod = which;
                    }
                }).setPositiveButton(R.string.ok_btn_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Saves the chosen index and reads it back to refresh the summary text;
                        // the cancel button discards the choice without saving.
                        SettingsUtils.saveInt(context, "random_method_key", selectedRandomMethod);
                        int randomMethodType = SettingsUtils.getInt(context, "random_method_key", 0);
                        setRandomMethodSummary.setText(summaryRandomMethodArray[randomMethodType]);
                    }
                }).setNegativeButton(R.string.cancel_btn_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                }).create();
                dialogBuilder.show();
                break;
            case R.id.tutorials_layout:
                // The tutorials screen opens with no login or network check.
                intent = new Intent(RandActivity.this, TutorialsActivity.class);
                startActivity(intent);
                break;
        }

    }
}
