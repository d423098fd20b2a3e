/*
 * Lets the user browse storage, preview audio files and return the chosen files and folders to the
 * caller. Each folder change goes through loadFolder, which rebuilds ringtones on a worker thread
 * and posts message 1, so handler binds the new list to the adapter on the main thread. Tapping a
 * folder descends into it and tapping a file plays it through one shared MediaPlayer. Back climbs
 * one level until the root, where the activity cancels. The selection button turns the adapter's
 * selected positions into path lists and finishes with them.
 */
package com.selbeto.randtone.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.selbeto.randtone.R;
import com.selbeto.randtone.adapter.FileChooserAdapter;
import com.selbeto.randtone.base.BaseActivity;
import com.selbeto.randtone.data.FileInfo;
import com.selbeto.randtone.data.RingtoneDao;
import com.selbeto.randtone.utils.AppUtils;
import com.selbeto.randtone.utils.NameComparator;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class FileChooserActivity extends BaseActivity implements AdapterView.OnItemClickListener, FileChooserAdapter.OnFileSelectionListener {

	private ListView fileListView;
	private View addOperateLayout;
	private Button checkAllButton;
	private Button selectedButton;

	private FileChooserAdapter adapter;
	private MediaPlayer mediaPlayer;
	private String title;
	private String rootPath;
	private String currentPath;

	/**
	 * Position last passed to playRingtone, -1 before any. A second tap on the same row while it
	 * is still playing is ignored rather than restarting it.
	 */
	private int playingIndex = -1;
	private int ringtoneType;

	/**
	 * Rows of the folder being shown: directories first, then audio files. Indexes match list
	 * positions and the adapter's selected positions. loadFolder swaps in a new list on every
	 * folder change.
	 */
	private ArrayList<FileInfo> ringtones;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_chooser);

		ringtoneType = getIntent().getIntExtra("ringtone_type", RingtoneManager.TYPE_RINGTONE);

		initViews();
		initData();
	}

	@Override
	public void initViews() {
		super.initViews();
		titleView.setText(R.string.add_ringtones_title);
		backButton.setVisibility(View.VISIBLE);

		fileListView = (ListView) findViewById(R.id.file_chooser_list);
		fileListView.setOnItemClickListener(this);
		addOperateLayout = findViewById(R.id.add_operate_layout);
		checkAllButton = (Button) findViewById(R.id.btn_check_all);
		checkAllButton.setOnClickListener(this);
		selectedButton = (Button) findViewById(R.id.btn_selected);
		selectedButton.setOnClickListener(this);
	}

	/**
	 * Selection callback from the adapter. Zero selected hides the action bar and clears the
	 * selection. All selectable rows selected switches check-all to its cancel label; any other
	 * count shows check-all. For example, 3 of 5 selected shows the bar, the check-all label and a
	 * count of 3.
	 */
	@Override
	public void onCountChanged(int selectedCount, int selectableCount) {
		if (selectedCount == 0) {
			addOperateLayout.setVisibility(View.GONE);
			adapter.clearSelection();
			return;
		}

		if (selectedCount == selectableCount) {
			addOperateLayout.setVisibility(View.VISIBLE);
			checkAllButton.setText(R.string.cancel_check_all);
			selectedButton.setText(getString(R.string.selected_format, String.valueOf(selectedCount)));
		} else {
			addOperateLayout.setVisibility(View.VISIBLE);
			checkAllButton.setText(R.string.check_all);
			selectedButton.setText(getString(R.string.selected_format, String.valueOf(selectedCount)));
		}
	}

	@Override
	public void initData() {
		ringtones = new ArrayList<FileInfo>();

		// On these manufacturers browsing starts at /storage instead of the primary external
		// storage directory. rootPath is also the level at which navigateUp stops and cancels.
		if (Build.MANUFACTURER.equalsIgnoreCase("samsung") || Build.MANUFACTURER.equalsIgnoreCase("sony")) {
			rootPath = "/storage";
		} else {
			rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		loadFolder(rootPath);
	}

	@Override
	protected void navigateBack() {
		super.navigateBack();
		onBackPressed();
	}

	/**
	 * Compares by exact string, so the root is recognised only when the parent path built by
	 * File.getParent equals rootPath character for character.
	 */
	public void navigateUp() {
		if (!currentPath.equals(rootPath)) {
			File file = new File(currentPath);
			String parentPath = file.getParent();
			loadFolder(parentPath);
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here: playback stops and the list climbs one folder, so the activity
		// only closes from the root.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			stopPlayer();
			navigateUp();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_check_all:
			adapter.toggleSelectAll();
			break;
		case R.id.btn_selected:
			progressDialog = ProgressDialog.show(context, null, getString(R.string.add_progress_message));
			stopPlayer();
			new Thread() {

				@Override
				public void run() {

					// Positions are kept as strings and parsed back into indexes into ringtones,
					// so they are only meaningful for the list that was shown when they were
					// selected.
					Iterator<String> iterator = adapter.getSelectedPositions().iterator();
					ArrayList<String> folderList = new ArrayList<String>();
					ArrayList<String> fileList = new ArrayList<String>();
					while (iterator.hasNext()) {
						String position = iterator.next();
						int index = Integer.parseInt(position);
						FileInfo ringtone = ringtones.get(index);
						if (ringtone.isFolder()) {
							folderList.add(ringtone.getPath());
						} else {
							fileList.add(ringtone.getPath());
						}
					}

					// Either list may be empty; the caller reads them under "folder_list" and
					// "file_list".
					Intent data = new Intent();
					data.putStringArrayListExtra("folder_list", folderList);
					data.putStringArrayListExtra("file_list", fileList);
					setResult(RESULT_OK, data);
					finish();

					Message message = new Message();
					message.what = 2;
					handler.sendMessage(message);
				}

			}.start();
			break;
		default:
			super.onClick(v);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileInfo ringtone = ringtones.get(position);
		if (ringtone.isFolder()) {
			stopPlayer();
			loadFolder(ringtone.getPath());
		} else {
			playRingtone(position);
		}
	}

	protected ProgressDialog progressDialog;

	/**
	 * Main-thread end of the background work. Message 1 from loadFolder dismisses the loading
	 * dialog and pushes ringtones into the adapter. On the first load it creates the adapter and
	 * registers this activity as its selection listener. Message 2 only closes the dialog shown
	 * while the result is built, and other codes are ignored.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				progressDialog.dismiss();
				if (adapter != null) {
					adapter.setFiles(ringtones);
					adapter.notifyDataSetChanged();
				} else {
					adapter = new FileChooserAdapter(context, ringtones, ringtoneType);
					adapter.setSelectionListener(FileChooserActivity.this);
					fileListView.setAdapter(adapter);
				}
				break;
			case 2:
				progressDialog.dismiss();
				break;
			}
		}

	};

	/**
	 * Plays the row from the start unless it is already playing. Any earlier player is released
	 * first, and a missing file only shows a toast. Playback starts only when the music stream
	 * volume is above zero; otherwise the new player keeps its source and is released by the next
	 * stopPlayer.
	 */
	private void playRingtone(int position) {
		if (playingIndex == position && mediaPlayer != null && mediaPlayer.isPlaying()) {
			return;
		}

		playingIndex = position;

		stopPlayer();

		FileInfo ringtone = ringtones.get(position);
		if (!AppUtils.isFileExists(ringtone.getPath())) {
			Toast.makeText(this, getString(R.string.invalid_ringtone), Toast.LENGTH_SHORT).show();
			return;
		}

		Uri alert = Uri.parse(ringtone.getUri());
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(this, alert);
			final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setLooping(false);
				mediaPlayer.prepare();
				mediaPlayer.start();
			}
		} catch (IllegalStateException e) {
			// Errors from setDataSource or prepare are only printed. The player stays assigned
			// until stopPlayer releases it.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches on the lower-cased name ending, so "Song.MP3" passes; file content is never
	 * inspected.
	 */
	private class AudioFileFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			String name = file.getName().toLowerCase();
			return name.endsWith(".mp3") || name.endsWith(".3gpp") || name.endsWith(".mid") || name.endsWith(".ogg") || name.endsWith(".wav") || name.endsWith(".wma")
					|| name.endsWith(".acc") || name.endsWith(".aac") || name.endsWith(".flac") || name.endsWith(".ape");
		}
	}

	private class DirectoryFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			if (file.isDirectory()) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Appends the visible entries of path that fileFilter accepts, sorted by NameComparator. A
	 * missing or unreadable folder, for which listFiles returns null, adds nothing, and so does an
	 * empty one. Directories become DIRECTORY entries. Other files go through
	 * RingtoneDao.parseFile and are dropped when it returns null.
	 */
	private void scanDirectory(FileFilter fileFilter, String path) {
		File[] files = new File(path).listFiles(fileFilter);

		if (files != null && files.length > 0) {
			ArrayList<FileInfo> tempList = new ArrayList<FileInfo>();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isHidden()) {
					continue;
				}
				String filePath = files[i].getAbsolutePath();
				FileInfo fileInfo = null;
				if (files[i].isDirectory()) {
					fileInfo = new FileInfo();
					fileInfo.setName(files[i].getName());
					fileInfo.setPath(filePath);
					fileInfo.setType(FileInfo.FileType.DIRECTORY);
				} else {
					fileInfo = RingtoneDao.getInstance(context).parseFile(context, filePath);
				}
				if (fileInfo != null) {
					tempList.add(fileInfo);
				}
			}

			// Each pass is sorted on its own, so after loadFolder's two calls every folder still
			// precedes every audio file.
			Collections.sort(tempList, new NameComparator());

			ringtones.addAll(tempList);
		}
	}

	/**
	 * currentPath and the title change at once, before the scan finishes, so Back already works
	 * relative to the new folder. The dialog stored in progressDialog is closed by message 1.
	 */
	private void loadFolder(final String path) {
		currentPath = path;
		// The worker fills a new list; the adapter keeps showing the old one until message 1.
		ringtones = new ArrayList<FileInfo>();

		title = getString(R.string.add_ringtones_title) + path;
		titleView.setText(title);
		progressDialog = ProgressDialog.show(this, null, getString(R.string.load_progress_message));
		new Thread() {
			@Override
			public void run() {
				FileFilter directoryFilter = new DirectoryFilter(); // 获得遍历目录文件的过滤器
				scanDirectory(directoryFilter, path);
				FileFilter audioFilter = new AudioFileFilter();
				scanDirectory(audioFilter, path);

				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		}.start();
	}

	/**
	 * Stops, releases and nulls the player, so a second call does nothing and playRingtone always
	 * builds a fresh one.
	 */
	private void stopPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	protected void onStop() {
		stopPlayer();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		stopPlayer();
		super.onDestroy();
	}

}
