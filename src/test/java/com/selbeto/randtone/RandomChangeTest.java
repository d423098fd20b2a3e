/*
 * Exercises the automatic tone changes end to end: the switches on RandActivity, the phone-state,
 * alarm and accessibility triggers, the boot receiver and AppUtils.changeRingtoneRandomly. Each
 * test stores tones through MediaStoreStandIn, turns on a switch in RandToneSettings and fires a
 * trigger. It then advances the main looper one second and reads the system default tone for that
 * type. A default tone that stays null means no change was made. setUpDevice sets up a logged-in
 * user whose expire status lets changes go ahead; the login test clears these to reach the
 * notification path instead.
 */
package com.selbeto.randtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.selbeto.randtone.data.RingtoneInfo;
import com.selbeto.randtone.services.AlarmServices;
import com.selbeto.randtone.services.BootCompleteReceiver;
import com.selbeto.randtone.services.CallServices;
import com.selbeto.randtone.services.RandToneService;
import com.selbeto.randtone.services.RandToneSettings;
import com.selbeto.randtone.ui.RandActivity;
import com.selbeto.randtone.utils.AppUtils;
import com.selbeto.randtone.utils.SettingsUtils;
import com.selbeto.randtone.utils.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RandomChangeTest extends AppTestBase {
    /**
     * Short names for the three RingtoneManager types, used both as the type stored on each
     * RingtoneInfo and as the type passed to the default tone lookup.
     */
    private static final int CALL = RingtoneManager.TYPE_RINGTONE;
    private static final int MSG = RingtoneManager.TYPE_NOTIFICATION;
    private static final int ALARM = RingtoneManager.TYPE_ALARM;

    private RandToneSettings settings;
    private NotificationManager notifications;

    @Before
    public void setUpDevice() {
        MediaStoreStandIn.install();
        settings = RandToneSettings.getInstance(app);
        notifications = app.getSystemService(NotificationManager.class);
        // An open id of "user" with expire status "0" lets tone changes go ahead;
        // noLoginOrExpiredUserGetsANotificationAndNoChange shows that an empty id or a status of
        // "-1" blocks them.
        UserPrefs.setOpenId(app, "user");
        UserPrefs.setExpireStatus(app, "0");
    }

    /** Stores a tone of the type, backed by a media row and, when it exists, a real file. */
    private RingtoneInfo store(String title, int type, boolean fileExists) throws Exception {
        // When fileExists is false the path is only built, never created, so the stored row points
        // at an absent file; storedFileThatIsGoneIsSkipped relies on this.
        File file = fileExists ? MediaStoreStandIn.audio("Music/" + title + ".ogg")
                : new File(Environment.getExternalStorageDirectory(), "Music/" + title + ".ogg");
        return MediaStoreStandIn.storeTone(app, title, file, type);
    }

    private Uri defaultTone(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    private static void afterOneSecond() {
        // Runs the main-looper tasks due within the next second, so a change posted with a delay
        // of up to one second has happened before the default tone is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void phoneState(String state) {
        // The "state" extra with "IDLE" or "RINGING" matches TelephonyManager.EXTRA_STATE and its
        // values; idling afterwards delivers the broadcast before the next step runs.
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean persistentNotificationShown() {
        // Looks up the notification posted under id 200; the switch test expects it while the call
        // or wechat switch is on and the notification switch is enabled.
        return shadowOf(notifications).getNotification(200) != null;
    }

    @Test
    public void switchesStartAndStopServicesAndTheNotification() {
        // Without an enabled accessibility service, a switch shows a dialog instead of turning on,
        // as switchWithoutTheServiceLeadsToAccessibilitySettings shows.
        enableAccessibilityService();
        RandActivity activity = Robolectric.buildActivity(RandActivity.class).setup().get();
        // Clears the services the activity started during setup, so the next started or stopped
        // service read is the one caused by a click.
        shadowOf(app).clearStartedServices();

        activity.findViewById(R.id.call_rand_layout).performClick();
        assertTrue(settings.isCallRandEnabled(app));
        assertEquals(CallServices.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(persistentNotificationShown());
        activity.findViewById(R.id.call_rand_layout).performClick();
        assertFalse(settings.isCallRandEnabled(app));
        assertEquals(CallServices.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(persistentNotificationShown());

        activity.findViewById(R.id.wechat_rand_layout).performClick();
        assertTrue(settings.isWechatRandEnabled(app));
        assertTrue(persistentNotificationShown());
        activity.findViewById(R.id.wechat_rand_layout).performClick();
        assertFalse(settings.isWechatRandEnabled(app));
        assertFalse(persistentNotificationShown());

        activity.findViewById(R.id.alarm_rand_layout).performClick();
        assertTrue(settings.isAlarmRandEnabled(app));
        assertEquals(AlarmServices.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        activity.findViewById(R.id.alarm_rand_layout).performClick();
        assertFalse(settings.isAlarmRandEnabled(app));
        assertEquals(AlarmServices.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // The notification switch starts enabled, so the first click turns it off; the second
        // click shows the notification again, even though every rand switch is off by then.
        activity.findViewById(R.id.notification_enable_layout).performClick();
        assertFalse(settings.isNotificationEnabled(app));
        assertFalse(persistentNotificationShown());
        activity.findViewById(R.id.notification_enable_layout).performClick();
        assertTrue(settings.isNotificationEnabled(app));
        assertTrue(persistentNotificationShown());
    }

    @Test
    public void switchWithoutTheServiceLeadsToAccessibilitySettings() {
        RandActivity activity = Robolectric.buildActivity(RandActivity.class).setup().get();
        activity.findViewById(R.id.call_rand_layout).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settingsIntent;
        // Other activities may be queued before the accessibility settings intent, so the loop
        // reads until it finds that action.
        do {
            settingsIntent = shadowOf(activity).getNextStartedActivity();
        } while (!Settings.ACTION_ACCESSIBILITY_SETTINGS.equals(settingsIntent.getAction()));
        assertFalse(settings.isCallRandEnabled(app));
    }

    @Test
    public void randomMethodChoiceIsSavedWithItsSummary() {
        RandActivity activity = Robolectric.buildActivity(RandActivity.class).setup().get();
        activity.findViewById(R.id.set_random_method_layout).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is picked and saved with the positive button; the second dialog is confirmed
        // without a pick, so the saved value stays 1 only if that dialog starts on the saved
        // choice.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RandActivity again = Robolectric.buildActivity(RandActivity.class).setup().get();
        again.findViewById(R.id.set_random_method_layout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, SettingsUtils.getInt(app, "random_method_key", 0));
        // The summary must show entry 1 of summary_random_method_array, the same index that was
        // saved under random_method_key.
        assertEquals(app.getResources().getStringArray(R.array.summary_random_method_array)[1],
                ((TextView) again.findViewById(R.id.set_random_method_summary)).getText().toString());
    }

    @Test
    public void endedRingingCallChangesTheRingtoneAndOutgoingCallDoesNot() throws Exception {
        settings.setCallRandEnabled(app, true);
        RingtoneInfo tone = store("Alpha", CALL, true);
        Robolectric.buildService(CallServices.class).create();

        // An outgoing call followed by IDLE must leave the ringtone unset; only RINGING followed
        // by IDLE counts as an ended incoming call, and it sets the single stored tone.
        app.sendBroadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL"));
        phoneState("IDLE");
        afterOneSecond();
        // No default ringtone is set in this setup, so null here means no change happened.
        assertNull(defaultTone(CALL));

        phoneState("RINGING");
        phoneState("IDLE");
        afterOneSecond();
        assertEquals(tone.getUri(), defaultTone(CALL).toString());
    }

    @Test
    public void accessibilityEventsChangeTheNotificationToneAndTheRingtone() throws Exception {
        settings.setWechatRandEnabled(app, true);
        settings.setCallRandEnabled(app, true);
        RingtoneInfo message = store("Message", MSG, true);
        RingtoneInfo call = store("Call", CALL, true);
        RandToneService service = Robolectric.buildService(RandToneService.class).create().get();

        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName("com.tencent.mm");
        service.onAccessibilityEvent(event);
        afterOneSecond();
        assertEquals(message.getUri(), defaultTone(MSG).toString());

        CallServices.callEnded = true; // the call receiver has handled this call already
        // The incallui package routes the same event to the call ringtone; with callEnded true the
        // change is skipped and the default stays null.
        event.setPackageName("com.android.incallui");
        service.onAccessibilityEvent(event);
        afterOneSecond();
        assertNull(defaultTone(CALL));

        // callEnded is static and so outlives this test; setting it back to false allows the next
        // change and keeps later tests from seeing it true.
        CallServices.callEnded = false;
        service.onAccessibilityEvent(event);
        afterOneSecond();
        assertEquals(call.getUri(), defaultTone(CALL).toString());
    }

    @Test
    public void alarmBroadcastChangesTheAlarmTone() throws Exception {
        settings.setAlarmRandEnabled(app, true);
        RingtoneInfo tone = store("Wake", ALARM, true);
        Robolectric.buildService(AlarmServices.class).create();

        app.sendBroadcast(new Intent("com.android.deskclock.ALARM_ALERT"));
        // The idle delivers the alarm broadcast, and the one-second advance then runs the delayed
        // change.
        shadowOf(Looper.getMainLooper()).idle();
        afterOneSecond();
        assertEquals(tone.getUri(), defaultTone(ALARM).toString());
    }

    @Test
    public void bootStartsTheServicesWhoseSwitchesAreOn() {
        settings.setCallRandEnabled(app, true);
        settings.setAlarmRandEnabled(app, true);
        new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With the call and alarm switches on, boot starts RandToneService, CallServices and
        // AlarmServices, in that order.
        assertEquals(RandToneService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(CallServices.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(AlarmServices.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        settings.setCallRandEnabled(app, false);
        settings.setAlarmRandEnabled(app, false);
        new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With both switches off, no service starts, not even RandToneService.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void noLoginOrExpiredUserGetsANotificationAndNoChange() throws Exception {
        settings.setWechatRandEnabled(app, true);
        store("Message", MSG, true);
        RandToneService service = Robolectric.buildService(RandToneService.class).create().get();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName("com.tencent.mm");

        // With an empty open id, a toast and notification id 100 both carry no_login_notify_body,
        // and the notification tone stays unset.
        UserPrefs.setOpenId(app, "");
        service.onAccessibilityEvent(event);
        afterOneSecond();
        assertEquals(app.getString(R.string.no_login_notify_body), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.no_login_notify_body),
                shadowOf(shadowOf(notifications).getNotification(100)).getContentText().toString());
        assertNull(defaultTone(MSG));

        UserPrefs.setOpenId(app, "user");
        // With a login but expire status "-1", notification 100 is posted again, this time with
        // no_pay_notify_body, and still no tone is set.
        UserPrefs.setExpireStatus(app, "-1");
        service.onAccessibilityEvent(event);
        afterOneSecond();
        assertEquals(app.getString(R.string.no_pay_notify_body),
                shadowOf(shadowOf(notifications).getNotification(100)).getContentText().toString());
        assertNull(defaultTone(MSG));
    }

    @Test
    public void inOrderWalksTheListAndWraps() throws Exception {
        settings.setCallRandEnabled(app, true);
        // Method 1 walks the stored tones in order. Bravo is stored first, yet the walk goes
        // Alpha, Bravo, Alpha: the order follows the titles, and after the last tone it wraps to
        // the first.
        SettingsUtils.saveInt(app, "random_method_key", 1);
        RingtoneInfo bravo = store("Bravo", CALL, true);
        RingtoneInfo alpha = store("Alpha", CALL, true);

        for (RingtoneInfo expected : new RingtoneInfo[]{alpha, bravo, alpha}) {
            AppUtils.changeRingtoneRandomly(app, CALL);
            afterOneSecond();
            assertEquals(expected.getUri(), defaultTone(CALL).toString());
        }
    }

    @Test
    public void storedFileThatIsGoneIsSkipped() throws Exception {
        settings.setCallRandEnabled(app, true);
        // Gone has a row but no file; over three changes under the default method only Present is
        // ever chosen, so a missing file is never set.
        store("Gone", CALL, false);
        RingtoneInfo present = store("Present", CALL, true);

        for (int i = 0; i < 3; i++) {
            AppUtils.changeRingtoneRandomly(app, CALL);
            afterOneSecond();
            assertEquals(present.getUri(), defaultTone(CALL).toString());
        }
    }
}
