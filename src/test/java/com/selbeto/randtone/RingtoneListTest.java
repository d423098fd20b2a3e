/*
 * Walks the ringtone management screens under Robolectric. Each test opens a manager from a
 * RandActivity row and picks one of three add sources from its add dialog. It then drives
 * AddRingtonesActivity or FileChooserActivity and hands that screen's result back to the manager
 * with receiveResult. Lists fill in asynchronously, so every check on them waits through waitFor
 * with a condition. Other tests set a stored tone as the default, delete one, and use
 * ShadowMediaPlayer hooks to check that previews at zero volume, or of unreadable or missing
 * files, never start playback.
 */
package com.selbeto.randtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbeto.randtone.data.RingtoneDao;
import com.selbeto.randtone.data.RingtoneInfo;
import com.selbeto.randtone.ui.AddRingtonesActivity;
import com.selbeto.randtone.ui.AlarmTonesMgrActivity;
import com.selbeto.randtone.ui.CallTonesMgrActivity;
import com.selbeto.randtone.ui.FileChooserActivity;
import com.selbeto.randtone.ui.RandActivity;
import com.selbeto.randtone.ui.WechatTonesMgrActivity;
import com.selbeto.randtone.utils.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneListTest extends AppTestBase {
    private File storage;

    @Before
    public void setUpDevice() {
        MediaStoreStandIn.install();
        // storage is the external storage root; previewOfAMissingFileSaysTheRingtoneIsInvalid
        // builds a path under it that no file backs.
        UserPrefs.setOpenId(app, "user");
        storage = Environment.getExternalStorageDirectory();
    }

    private <T extends Activity> T openFromMainScreen(int row, Class<T> screen) {
        RandActivity main = Robolectric.buildActivity(RandActivity.class).setup().get();
        main.findViewById(row).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The main screen can queue other activities before the wanted screen, so the queue is
        // read until an intent names that class.
        while (!screen.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(main).getNextStartedActivity();
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static ListView list(Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((RingtoneInfo) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    private static View row(ListView list, int position) {
        // Passing null as convertView makes the adapter build a fresh row for the position, which
        // the tests then click or inspect.
        return list.getAdapter().getView(position, null, list);
    }

    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of the manager's add dialog and returns the screen it starts for a result. */
    private ShadowActivity.IntentForResult chooseAddAction(Activity manager, int action) {
        manager.findViewById(R.id.btn_add_tones).performClick();
        // As the tests use them, item 0 opens system tones with select_action 1, item 1 opens the
        // media library and item 2 opens the file chooser.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(manager).getNextStartedActivityForResult();
    }

    /** Adds what is selected on the add screen and hands its result back to the manager. */
    private void addSelected(Activity manager, ShadowActivity.IntentForResult request, Activity addScreen) throws Exception {
        addScreen.findViewById(R.id.btn_selected).performClick();
        // The result code and intent are read only after waitFor sees the add screen finishing,
        // rather than assuming the click finished it at once.
        waitFor(addScreen::isFinishing);
        // The manager and add screen are built separately, so the result is passed to the manager
        // by hand, matched to the original request intent.
        shadowOf(manager).receiveResult(request.intent, shadowOf(addScreen).getResultCode(), shadowOf(addScreen).getResultIntent());
    }

    @Test
    public void addsSystemTonesToTheCallList() throws Exception {
        // Two system tones go in the internal volume; the manager must end up listing them by
        // title, Bell before Chime.
        MediaStoreStandIn.add("internal", MediaStoreStandIn.audio("system/Chime.ogg"), "Chime", "System", 0);
        MediaStoreStandIn.add("internal", MediaStoreStandIn.audio("system/Bell.ogg"), "Bell", "System", 0);
        CallTonesMgrActivity manager = openFromMainScreen(R.id.call_rand_mgr_layout, CallTonesMgrActivity.class);

        ShadowActivity.IntentForResult request = chooseAddAction(manager, 0);
        assertEquals(1, request.intent.getIntExtra("select_action", 0));
        AddRingtonesActivity add = Robolectric.buildActivity(AddRingtonesActivity.class, request.intent).setup().get();
        waitFor(() -> list(add, R.id.add_ringtones_list).getAdapter() != null);
        add.findViewById(R.id.btn_check_all).performClick();
        assertEquals(app.getString(R.string.cancel_check_all), ((Button) add.findViewById(R.id.btn_check_all)).getText().toString());
        // The second tap undoes check-all and leaves nothing selected, so the operate bar is GONE;
        // a third tap after the lock-out selects both tones, so the label reads selected_format
        // with 2.
        add.findViewById(R.id.btn_check_all).performClick();
        assertEquals(View.GONE, add.findViewById(R.id.add_operate_layout).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // repeat taps are locked out meanwhile
        add.findViewById(R.id.btn_check_all).performClick();
        assertEquals(app.getString(R.string.selected_format, "2"), ((Button) add.findViewById(R.id.btn_selected)).getText().toString());
        addSelected(manager, request, add);

        // Waiting on the count first lets the manager reload its list after the result before the
        // titles are read.
        waitFor(() -> list(manager, R.id.selected_ringtones_list).getAdapter().getCount() == 2);
        assertEquals(List.of("Bell", "Chime"), titles(list(manager, R.id.selected_ringtones_list)));
    }

    @Test
    public void addsAMediaLibrarySongToTheWechatList() throws Exception {
        // Two external songs are stored; the checks below expect Song, with artist Singer, in the
        // first row.
        MediaStoreStandIn.add("external", MediaStoreStandIn.audio("Music/Song.ogg"), "Song", "Singer", 125000);
        MediaStoreStandIn.add("external", MediaStoreStandIn.audio("Music/Other.ogg"), "Other", "Band", 0);
        WechatTonesMgrActivity manager = openFromMainScreen(R.id.wechat_rand_mgr_layout, WechatTonesMgrActivity.class);

        ShadowActivity.IntentForResult request = chooseAddAction(manager, 1);
        AddRingtonesActivity add = Robolectric.buildActivity(AddRingtonesActivity.class, request.intent).setup().get();
        waitFor(() -> list(add, R.id.add_ringtones_list).getAdapter() != null);
        ListView songs = list(add, R.id.add_ringtones_list);
        View first = row(songs, 0);
        assertEquals("Song", ((TextView) first.findViewById(R.id.ringtone_name)).getText().toString());
        assertEquals("Singer", ((TextView) first.findViewById(R.id.ringtone_artist)).getText().toString());
        // A plain item click selects the row, and one selected row makes the label read
        // selected_format with 1.
        songs.performItemClick(first, 0, 0);
        assertEquals(app.getString(R.string.selected_format, "1"), ((Button) add.findViewById(R.id.btn_selected)).getText().toString());
        addSelected(manager, request, add);

        waitFor(() -> list(manager, R.id.selected_ringtones_list).getAdapter().getCount() == 1);
        assertEquals(List.of("Song"), titles(list(manager, R.id.selected_ringtones_list)));
        // The wechat manager stores what it adds under TYPE_NOTIFICATION, so the row is found in
        // that type's list.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, RingtoneDao.getInstance(app).getRingtones(RingtoneManager.TYPE_NOTIFICATION).get(0).getType());
    }

    @Test
    public void addsAFolderAndAFileFromTheFileChooser() throws Exception {
        // a.ogg exists only as a file, while b.ogg and ring.ogg also have media rows; a is already
        // stored as an alarm tone, so the manager starts with one entry.
        File a = MediaStoreStandIn.audio("Music/a.ogg");
        MediaStoreStandIn.add("external", MediaStoreStandIn.audio("Music/b.ogg"), "b", "artist", 0);
        MediaStoreStandIn.add("external", MediaStoreStandIn.audio("ring.ogg"), "ring", "artist", 0);
        MediaStoreStandIn.storeTone(app, "a", a, RingtoneManager.TYPE_ALARM);
        AlarmTonesMgrActivity manager = openFromMainScreen(R.id.alarm_rand_mgr_layout, AlarmTonesMgrActivity.class);
        waitFor(() -> list(manager, R.id.selected_ringtones_list).getAdapter().getCount() == 1);

        ShadowActivity.IntentForResult request = chooseAddAction(manager, 2);
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, request.intent).setup().get();
        ListView files = list(chooser, R.id.file_chooser_list);
        waitFor(() -> files.getAdapter() != null && names(files).contains("ring"));
        // Clicking Music opens that folder, which lists a and b without extensions, including a,
        // which has no media row.
        files.performItemClick(null, names(files).indexOf("Music"), 0);
        waitFor(() -> names(files).equals(List.of("a", "b")));
        // The back key returns to the parent folder instead of closing the chooser, which the wait
        // for Music confirms.
        chooser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> names(files).contains("Music"));

        // Checking the Music folder takes every tone in it, a and b, and ring is checked on its
        // own. a is already stored, so only b and ring are added, giving three entries, and
        // exist_text reports 1.
        row(files, names(files).indexOf("Music")).findViewById(R.id.file_chooser_check).performClick();
        row(files, names(files).indexOf("ring")).findViewById(R.id.file_chooser_check).performClick();
        addSelected(manager, request, chooser);

        waitFor(() -> list(manager, R.id.selected_ringtones_list).getAdapter().getCount() == 3);
        assertEquals(List.of("a", "b", "ring"), titles(list(manager, R.id.selected_ringtones_list)));
        assertEquals(String.format(app.getString(R.string.exist_text), 1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openingAFolderKeepsTheShownListUntilItIsRead() throws Exception {
        MediaStoreStandIn.add("external", MediaStoreStandIn.audio("Music/a.ogg"), "a", "artist", 0);
        MediaStoreStandIn.add("external", MediaStoreStandIn.audio("ring.ogg"), "ring", "artist", 0);
        MediaStoreStandIn.add("external", MediaStoreStandIn.audio("bell.ogg"), "bell", "artist", 0);
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class).setup().get();
        ListView files = list(chooser, R.id.file_chooser_list);
        waitFor(() -> files.getAdapter() != null && names(files).size() == 3);

        // The folder is read after this click, and the assertion below runs before that read is
        // done.
        files.performItemClick(null, names(files).indexOf("Music"), 0);
        // While the folder loads, the adapter holds what the list view was last told of.
        assertEquals(files.getCount(), files.getAdapter().getCount());
        waitFor(() -> names(files).equals(List.of("a")));
    }

    /**
     * Reads each FileInfo name: a folder shows as its name, such as Music, and a file as its name
     * without .ogg, such as ring.
     */
    private static List<String> names(ListView files) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            names.add(((com.selbeto.randtone.data.FileInfo) files.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void setsAnEntryAsTheDefaultRingtone() throws Exception {
        RingtoneInfo alpha = MediaStoreStandIn.storeTone(app, "Alpha", MediaStoreStandIn.audio("Music/Alpha.ogg"), RingtoneManager.TYPE_RINGTONE);
        CallTonesMgrActivity manager = openFromMainScreen(R.id.call_rand_mgr_layout, CallTonesMgrActivity.class);
        ListView tones = list(manager, R.id.selected_ringtones_list);
        waitFor(() -> tones.getAdapter().getCount() == 1);

        // item_set asks for confirmation; after confirming, the wait polls until the system
        // default ringtone uri equals the tone's uri.
        row(tones, 0).findViewById(R.id.item_set).performClick();
        confirm();
        waitFor(() -> alpha.getUri().equals(String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE))));
        ImageView status = (ImageView) row(tones, 0).findViewById(R.id.ringtone_status);
        // A freshly bound row after the change must take its status icon from ic_used.
        assertEquals(R.drawable.ic_used, shadowOf(status.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void deletesAnEntry() throws Exception {
        MediaStoreStandIn.storeTone(app, "Alpha", MediaStoreStandIn.audio("Music/Alpha.ogg"), RingtoneManager.TYPE_RINGTONE);
        CallTonesMgrActivity manager = openFromMainScreen(R.id.call_rand_mgr_layout, CallTonesMgrActivity.class);
        ListView tones = list(manager, R.id.selected_ringtones_list);
        waitFor(() -> tones.getAdapter().getCount() == 1);

        // Deleting also asks for confirmation, and it removes the entry from both the shown list
        // and the RingtoneDao table.
        row(tones, 0).findViewById(R.id.item_delete).performClick();
        confirm();
        waitFor(() -> tones.getAdapter().getCount() == 0);
        assertTrue(RingtoneDao.getInstance(app).getRingtones(RingtoneManager.TYPE_RINGTONE).isEmpty());
    }

    /** Records each preview player; like a device's, it turns a call in a wrong state into an error. */
    private static List<ShadowMediaPlayer> previewPlayers() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // MediaInfo(1000, 0) gives every data source a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The listener sees every MediaPlayer built after this call, so the list also catches
        // players the screens create internally.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });
        return players;
    }

    @Test
    public void previewAtZeroMusicVolumeStartsNoPlayer() throws Exception {
        List<ShadowMediaPlayer> players = previewPlayers();
        // With the music stream at volume 0, each of the three previews below (manager row, add
        // screen row and chooser file) must create a player but leave it INITIALIZED.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        MediaStoreStandIn.storeTone(app, "Alpha", MediaStoreStandIn.audio("Alpha.ogg"), RingtoneManager.TYPE_RINGTONE);
        CallTonesMgrActivity manager = openFromMainScreen(R.id.call_rand_mgr_layout, CallTonesMgrActivity.class);
        ListView tones = list(manager, R.id.selected_ringtones_list);
        waitFor(() -> tones.getAdapter().getCount() == 1);
        row(tones, 0).findViewById(R.id.item_play).performClick();

        AddRingtonesActivity add = Robolectric.buildActivity(AddRingtonesActivity.class, chooseAddAction(manager, 1).intent).setup().get();
        waitFor(() -> list(add, R.id.add_ringtones_list).getAdapter() != null);
        row(list(add, R.id.add_ringtones_list), 0).findViewById(R.id.play_img_layout).performClick();

        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, chooseAddAction(manager, 2).intent).setup().get();
        ListView files = list(chooser, R.id.file_chooser_list);
        waitFor(() -> files.getAdapter() != null && names(files).contains("Alpha"));
        files.performItemClick(null, names(files).indexOf("Alpha"), 0);

        // Three players show that each preview reached a player, and their INITIALIZED state shows
        // that none went on to prepare or start.
        assertEquals(3, players.size());
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.INITIALIZED, player.getState());
        }
    }

    @Test
    public void previewOfAnUnreadableToneStartsNoPlayer() throws Exception {
        List<ShadowMediaPlayer> players = previewPlayers();
        RingtoneInfo tone = MediaStoreStandIn.storeTone(app, "Alpha", MediaStoreStandIn.audio("Alpha.ogg"), RingtoneManager.TYPE_RINGTONE);
        // Setting this source on a player throws the IOException, so the one preview player stays
        // IDLE, as it was before setDataSource.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(tone.getUri())), new IOException("unreadable"));
        CallTonesMgrActivity manager = openFromMainScreen(R.id.call_rand_mgr_layout, CallTonesMgrActivity.class);
        ListView tones = list(manager, R.id.selected_ringtones_list);
        waitFor(() -> tones.getAdapter().getCount() == 1);

        row(tones, 0).findViewById(R.id.item_play).performClick();
        assertEquals(ShadowMediaPlayer.State.IDLE, players.get(0).getState());
    }

    @Test
    public void previewOfAMissingFileSaysTheRingtoneIsInvalid() throws Exception {
        // The path under storage is never created, so the stored row points at a missing file and
        // the preview shows invalid_ringtone instead.
        MediaStoreStandIn.storeTone(app, "Gone", new File(storage, "Music/Gone.ogg"), RingtoneManager.TYPE_RINGTONE);
        CallTonesMgrActivity manager = openFromMainScreen(R.id.call_rand_mgr_layout, CallTonesMgrActivity.class);
        ListView tones = list(manager, R.id.selected_ringtones_list);
        waitFor(() -> tones.getAdapter().getCount() == 1);

        row(tones, 0).findViewById(R.id.item_play).performClick();
        assertEquals(app.getString(R.string.invalid_ringtone), ShadowToast.getTextOfLatestToast());
    }
}
