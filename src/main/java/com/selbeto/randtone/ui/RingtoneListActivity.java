/*
 * Base screen for managing the saved ringtones of one type, which subclasses extend by setting the
 * type, building the list and adapter, and calling loadRingtones. Loading, adding and deleting
 * each run on a background thread. That thread replaces ringtoneList from RingtoneDao and then
 * posts a code to handler, which dismisses the progress dialog and pushes the list into the
 * adapter on the main thread. New entries come back either from AddRingtonesActivity (request 100)
 * or as file and folder paths from FileChooserActivity (request 101), and only the latter are
 * looked up in the media store here. Preview playback keeps one MediaPlayer and remembers the
 * button view of the row that is playing.
 */
package com.selbeto.randtone.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.selbeto.randtone.R;
import com.selbeto.randtone.adapter.ActionAdapter;
import com.selbeto.randtone.adapter.SelectedRingtoneAdapter;
import com.selbeto.randtone.base.BaseActivity;
import com.selbeto.randtone.data.RingtoneDao;
import com.selbeto.randtone.data.RingtoneInfo;
import com.selbeto.randtone.utils.AppUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Subclasses must call setRingtoneType and assign ringtoneList and ringtoneAdapter before loading,
 * because refreshRingtoneList, showAddRingtoneDialog and the scans all use them.
 */
public abstract class RingtoneListActivity extends BaseActivity implements SelectedRingtoneAdapter.SelectedRingtoneListener {

    protected SelectedRingtoneAdapter ringtoneAdapter;
    protected ArrayList<RingtoneInfo> ringtoneList;
    protected ProgressDialog progressDialog;
    private MediaPlayer mediaPlayer;
    private View playingView;
    /**
     * Index of the row last started for preview; -1 means none, and onStop resets it to -1.
     */
    private int playingPosition = -1;
    /**
     * Number of paths skipped during one scan because the DAO already holds them for this type.
     * Handler code 2 reports it and sets it back to 0.
     */
    private int existingCount;
    /**
     * Used for every DAO query, every duplicate check and every new record, so all of them stay
     * within one ringtone type.
     */
    private int ringtoneType;
    private ActionAdapter actionAdapter;
    private ImageButton addButton;
    /**
     * Recreated on each scanDirectory call; it reads ringtoneType and existingCount from the
     * activity.
     */
    private MusicFileFilter musicFileFilter;

    /**
     * Icon order must match the option indexes 0, 1 and 2 handled in showAddRingtoneDialog.
     */
    private int[] actionIcons = new int[]{R.drawable.ic_internal, R.drawable.ic_external, R.drawable.ic_folder};

    /**
     * Created as a field, so it is bound to the main thread's looper and handleMessage runs there.
     * Workers set ringtoneList before posting, so refreshRingtoneList sees the new data.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 添加完成
                case 2:
                    progressDialog.dismiss();
                    if (existingCount > 0) {
                        // The count is formatted into the message, e.g. 3 skipped files give a
                        // text containing 3. It is then cleared so the next add does not report
                        // stale duplicates.
                        Toast.makeText(context, String.format(getString(R.string.exist_text), existingCount), Toast.LENGTH_LONG).show();
                        existingCount = 0;
                    }
                    refreshRingtoneList();
                    break;
                // 查询完成
                case 1:
                    progressDialog.dismiss();
                    refreshRingtoneList();
                    break;
                // 删除完成
                case 3:
                    progressDialog.dismiss();
                    // Passing -1 collapses any expanded row, since the deleted row's index may now
                    // point at a different entry.
                    ringtoneAdapter.toggleExpanded(-1);
                    refreshRingtoneList();
                    break;
            }

        }
    };

    /**
     * 扫描导入的路径
     *
     * @param intent 待扫描的列表列表
     */
    private void scanFilesFromIntent(final Intent intent) {
        // Dismissed by handler code 2 once the worker below finishes.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.add_progress_message));
        (new Thread() {
            @Override
            public void run() {
                // file_list holds single files taken as they are, and folder_list holds
                // directories that are walked recursively by scanDirectory.
                ArrayList<String> folderList = intent.getStringArrayListExtra("folder_list");
                ArrayList<String> fileList = intent.getStringArrayListExtra("file_list");
                String filePath, displayTitle;
                Cursor c;

                for (String path : fileList) {
                    filePath = path;

                    // A path already stored for this type is counted and skipped before any media
                    // store query.
                    if (AppUtils.checkRingtoneRecord(context, ringtoneType, filePath)) {
                        existingCount++;
                        continue;
                    }
                    // Looks up the file by its exact _data path. A file the media scanner has not
                    // indexed gives an empty cursor and is skipped without notice.
                    c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?", new String[]{filePath}, MediaStore.Audio.Media.TITLE_KEY);
                    if (c.getCount() < 1) {
                        c.close();
                        continue;
                    }
                    c.moveToFirst();
                    displayTitle = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                    // getContentUriForPath picks the media table that matches the path, and the
                    // row _ID is appended to it; a row with id 42 becomes that table's URI ending
                    // in /42.
                    Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.getContentUriForPath(filePath),
                            c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
                    c.close();

                    RingtoneInfo ringtoneInfo = new RingtoneInfo();
                    ringtoneInfo.setTitle(displayTitle);
                    ringtoneInfo.setUri(uri.toString());
                    ringtoneInfo.setPath(filePath);
                    ringtoneInfo.setType(ringtoneType);

                    RingtoneDao.getInstance(context).insert(ringtoneInfo);
                }

                File file;

                for (String path : folderList) {
                    file = new File(path);
                    scanDirectory(file);
                }

                // Re-reads the whole list after all inserts so that the handler shows the new
                // entries.
                ringtoneList = RingtoneDao.getInstance(context).getRingtones(ringtoneType);

                Message msg = new Message();
                msg.what = 2;
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * 扫描指定目录的文件
     *
     * @param file 文件目录
     */

    private void scanDirectory(File file) {
        // The filter passes directories and audio files not yet recorded; duplicates are counted
        // inside the filter and never reach the lookup below.
        musicFileFilter = new MusicFileFilter();
        File[] subFiles = file.listFiles(musicFileFilter);
        // listFiles returns null when the path is not a readable directory, and the walk then
        // stops at this level.
        if (subFiles == null) return;
        String displayTitle;
        Cursor c;
        File subFile;
        String filePath;
        for (File f : subFiles) {
            filePath = f.getAbsolutePath();
            subFile = new File(filePath);
            if (subFile.isDirectory()) {
                // Recurses into each subfolder, so the recursion is as deep as the folder tree.
                scanDirectory(f);
            } else {
                // Same media store lookup and insert as for single files in scanFilesFromIntent.
                c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?", new String[]{filePath}, MediaStore.Audio.Media.TITLE_KEY);
                if (c.getCount() < 1) {
                    c.close();
                    continue;
                }
                c.moveToFirst();
                displayTitle = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.getContentUriForPath(filePath),
                        c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
                c.close();

                RingtoneInfo ringtoneInfo = new RingtoneInfo();
                ringtoneInfo.setTitle(displayTitle);
                ringtoneInfo.setUri(uri.toString());
                ringtoneInfo.setPath(filePath);
                ringtoneInfo.setType(ringtoneType);

                RingtoneDao.getInstance(context).insert(ringtoneInfo);
            }
        }
    }

    private class MusicFileFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            // Directories are always accepted so the scan can descend into them.
            if (file.isDirectory()) return true;
            // The name is lower-cased first, so the extension match ignores case, e.g. "Song.MP3"
            // matches ".mp3".
            String fileName = file.getName().toLowerCase();
            if (fileName.endsWith(".mp3") || fileName.endsWith(".3gpp")
                    || fileName.endsWith(".mid") || fileName.endsWith(".ogg")
                    || fileName.endsWith(".wav") || fileName.endsWith(".wma")
                    || fileName.endsWith(".acc") || fileName.endsWith(".aac")
                    || fileName.endsWith(".flac") || fileName.endsWith(".ape")) {
                // This is a side effect of filtering: each audio file already recorded adds one to
                // existingCount and is excluded from the list.
                if (AppUtils.checkRingtoneRecord(context, ringtoneType, file.getAbsolutePath())) {
                    existingCount++;
                    return false;
                }
                return true;
            } else return false;
        }
    }

    /**
     * Does nothing when no player exists, so callers may invoke it unconditionally before starting
     * or leaving playback.
     */
    private void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * 初始化视图元素
     */
    @Override
    public void initViews() {
        super.initViews();

        addButton = (ImageButton) findViewById(R.id.btn_add_tones);
        // Clicks are routed to onClick, which opens the add dialog.
        addButton.setOnClickListener(this);
    }

    /**
     * 播放铃声
     *
     * @param position 点击项在集合列表中的索引
     * @param view     播放按钮
     */
    @Override
    public void onPlayClick(int position, final View view) {
        // A second tap on the row that is still playing acts as stop and restores its play icon.
        if (playingPosition == position && mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopPlayback();
            view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ic_media_play));
            return;
        }

        playingPosition = position;
        // When switching rows during playback, the old row's button is reset before playingView is
        // replaced by the new one.
        if (mediaPlayer != null && mediaPlayer.isPlaying())
            playingView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ic_media_play));
        playingView = view;

        stopPlayback();
        final RingtoneInfo info = ringtoneList.get(position);
        // An entry whose file no longer exists on disk is reported and not played.
        if (!AppUtils.isFileExists(info.getPath())) {
            Toast.makeText(this, getString(R.string.invalid_ringtone), Toast.LENGTH_SHORT).show();
            view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ic_media_play));
            return;
        }

        Uri uri = Uri.parse(info.getUri());
        try {
            mediaPlayer = new MediaPlayer();
            // The listener captures this row's view, so completion restores the icon of the row
            // that started playback; the player itself is released only at the next stopPlayback.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ic_media_play));
                }
            });

            mediaPlayer.setDataSource(this, uri);
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // With music volume at zero the player is created and given its source but is never
            // prepared or started, and the icon stays unchanged.
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setLooping(false);
                // prepare is synchronous and runs on the calling thread before start.
                mediaPlayer.prepare();
                view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ic_media_pause));
                mediaPlayer.start();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initData() {
        super.initData();
    }

    @Override
    public void onDeleteClick(final int position) {
        new AlertDialog.Builder(context).setTitle(R.string.remove_confirm_title)
                .setIcon(R.drawable.ic_dialog_warning)
                .setMessage(getString(R.string.remove_ringtones_confirm)).setNegativeButton(R.string.cancel_btn_text, null)
                .setPositiveButton(R.string.ok_btn_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The dialog is dismissed by handler code 3; playback stops first because
                        // row positions change after removal.
                        progressDialog = ProgressDialog.show(context, null, getString(R.string.remove_progress_message));
                        stopPlayback();
                        (new Thread() {
                            @Override
                            public void run() {
                                // The list index is passed to the DAO unchanged, and the list is
                                // then re-read for this type.
                                RingtoneDao.getInstance(context).remove(position);
                                ringtoneList = RingtoneDao.getInstance(context).getRingtones(ringtoneType);

                                Message msg = new Message();
                                msg.what = 3;
                                handler.sendMessage(msg);
                            }
                        }).start();
                    }
                }).setCancelable(true).create().show();
    }

    /**
     * 自身返回事件
     */
    @Override
    protected void navigateBack() {
        super.navigateBack();

        // After the base handling, the system back behaviour runs as well.
        onBackPressed();
    }

    /**
     * Must be set before loadRingtones or any add, since the queries and inserts read it.
     */
    protected void setRingtoneType(int type) {
        this.ringtoneType = type;
    }

    /**
     * 显示添加铃声对话框
     */
    public void showAddRingtoneDialog() {
        final Intent addIntent = new Intent(this, AddRingtonesActivity.class);
        addIntent.putExtra("ringtone_type", ringtoneType);
        // Passes the current list size, so ringtoneList must not be null when the dialog opens.
        addIntent.putExtra("selected_size_key", ringtoneList.size());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_action);
        builder.setAdapter(actionAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                boolean isSdCardExist = AppUtils.isSdCardMounted();
                // Option 0 opens the add screen without a storage check. Options 1 and 2 require a
                // mounted SD card and otherwise only show a toast.
                switch (i) {
                    case 0:
                        addIntent.putExtra("select_action", 1);
                        startActivityForResult(addIntent, 100);
                        break;
                    case 1:
                        if (!isSdCardExist) {
                            Toast.makeText(context, getString(R.string.sdcard_not_exist), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        addIntent.putExtra("select_action", 2);
                        startActivityForResult(addIntent, 100);
                        break;
                    case 2:
                        if (!isSdCardExist) {
                            Toast.makeText(context, getString(R.string.sdcard_not_exist), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The folder option goes to the file chooser with request 101, and its
                        // result is scanned in scanFilesFromIntent.
                        Intent intent = new Intent(context, FileChooserActivity.class);
                        intent.putExtra("ringtone_type", ringtoneType);
                        startActivityForResult(intent, 101);
                        break;
                }
            }
        });
        builder.create().show();
    }

    /**
     * 查询铃声数据
     */
    protected void loadRingtones() {
        // The dialog is dismissed by handler code 1 after the worker has replaced ringtoneList.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.query_progress_message));
        (new Thread() {
            @Override
            public void run() {
                ringtoneList = RingtoneDao.getInstance(context).getRingtones(ringtoneType);

                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Touches the adapter, so it must run on the main thread; the handler is its caller after
     * background work.
     */
    protected void refreshRingtoneList() {
        ringtoneAdapter.setRingtones(ringtoneList);
        ringtoneAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // 从文件浏览器添加
            case 101:
                // Without result data there are no paths to scan.
                if (data == null) return;
                scanFilesFromIntent(data);
                break;
            // 从内置或外置存储添加
            case 100:
                // Only result code 200 reloads the list from the DAO; any other result leaves it
                // as it is.
                if (resultCode == 200) {
                    loadRingtones();
                }
                break;
        }
    }

    /**
     * 控件点击事件响应处理
     *
     * @param view 视图
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_add_tones:
                showAddRingtoneDialog();
                break;
            default:
                // Other views, such as the base screen's own buttons, fall through to
                // BaseActivity.
                super.onClick(view);
                break;
        }
    }

    /**
     * 创建事件响应
     *
     * @param savedInstanceState 实例状态
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here once so that showAddRingtoneDialog always has its option adapter.
        actionAdapter = new ActionAdapter(this, actionIcons);
    }

    @Override
    protected void onDestroy() {
        // Releases the player so it does not outlive the activity.
        stopPlayback();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the storage warning repeats each time the screen returns while
        // the card is absent.
        if (!AppUtils.isSdCardMounted()) {
            Toast.makeText(context, getString(R.string.not_used_sdcard_not_exist), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStop() {
        // playingView is assigned together with playingPosition, so it is set whenever the
        // position is not -1. Its icon is reset because playback stops below.
        if (playingPosition != -1) {
            playingPosition = -1;
            playingView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ic_media_play));
        }

        stopPlayback();
        super.onStop();
    }
}
