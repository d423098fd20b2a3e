/*
 * Lists candidate tones for multi-selection, lets the user preview one at a time, and saves the
 * chosen ones through RingtoneDao. Intent extras pick the tone type and the source: 1 for system
 * tones of that type, 2 for songs in the media library. Loading runs on a worker thread that fills
 * the ringtones field, then posts message 1 so the handler builds the adapter on the UI thread.
 * Saving also runs on a worker thread and posts message 2 to dismiss the dialog. The
 * playingPosition and mediaPlayer fields are shared by the preview callbacks and the lifecycle
 * methods, and stopPlayer always runs before a new player is made.
 */
package com.selbeto.randtone.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.selbeto.randtone.R;
import com.selbeto.randtone.adapter.AddRingtoneAdapter;
import com.selbeto.randtone.base.BaseActivity;
import com.selbeto.randtone.data.RingtoneDao;
import com.selbeto.randtone.data.RingtoneInfo;
import com.selbeto.randtone.utils.AppUtils;
import com.selbeto.randtone.utils.SettingsUtils;

import java.io.IOException;
import java.util.ArrayList;

public class AddRingtonesActivity extends BaseActivity implements 
	AdapterView.OnItemClickListener, 
	AddRingtoneAdapter.OnPlayClickListener,
	AddRingtoneAdapter.OnSelectionCountListener {
	
	private ListView listView;
	private AddRingtoneAdapter adapter;
	
	private ArrayList<RingtoneInfo> ringtones;
	
	/**
	 * -1 means no row is playing; the value is mirrored into the adapter so the row can show its
	 * playing state.
	 */
	private int playingPosition = -1;
	private MediaPlayer mediaPlayer;
	
	private View operateLayout;
	private Button checkAllButton;
	private Button selectedButton;

	private int ringtoneType;
	private int selectAction;
	private int selectedSize;
	
	/**
	 * One dialog field is reused for both loading and saving, and each handler message dismisses
	 * it.
	 */
	protected ProgressDialog progressDialog;
	
	/**
	 * Created as a field initializer, so the handler is bound to the thread that builds the
	 * activity. That lets the worker threads hand results to the UI thread through it. What 1
	 * means loading is finished and what 2 means saving is finished.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				progressDialog.dismiss();
				setupAdapter();
				break;
			case 2:
				progressDialog.dismiss();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_ringtones);
		
		Intent intent = getIntent();
		// Without extras, the screen defaults to system tones of type TYPE_RINGTONE.
		ringtoneType = intent.getIntExtra("ringtone_type", RingtoneManager.TYPE_RINGTONE);
		selectAction = intent.getIntExtra("select_action", 1);
		selectedSize = intent.getIntExtra("selected_size_key", 0);
		
		initViews();
		// loadData must follow initViews because the handler's setupAdapter uses listView.
		loadData();
	}

	@Override
	public void initViews() {
		super.initViews();
		
		titleView.setText(R.string.add_ringtones_title);
		backButton.setVisibility(View.VISIBLE);
		
		listView = (ListView)findViewById(R.id.add_ringtones_list);
		listView.setOnItemClickListener(this);
		
		operateLayout = findViewById(R.id.add_operate_layout);
		checkAllButton = (Button)findViewById(R.id.btn_check_all);
		checkAllButton.setOnClickListener(this);
		
		selectedButton = (Button)findViewById(R.id.btn_selected);
		selectedButton.setOnClickListener(this);
	}
	
	@Override
	public void onPlayClick(int position) {
		// Tapping the row that is playing stops it. For example, row 3 playing and row 3 tapped
		// stops playback, while a tap on row 5 switches to row 5.
		if (playingPosition == position
				&& mediaPlayer != null
				&& mediaPlayer.isPlaying()) {
			
			playingPosition = -1;					//停止播放
			adapter.setPlayingPosition(playingPosition);
			adapter.notifyDataSetChanged();
			stopPlayer();
			return;
		}
		
		playingPosition = position;
		adapter.setPlayingPosition(playingPosition);
		adapter.notifyDataSetChanged();
		
		// Any earlier player is released before the new one is created, so only one preview sounds
		// at a time.
		stopPlayer();
		
		RingtoneInfo info = ringtones.get(position);
		String path = info.getPath();
		// The row is already marked as playing when a missing file produces this toast and no
		// player is created.
		if (!AppUtils.isFileExists(path)) {
			Toast.makeText(AddRingtonesActivity.this, getString(R.string.invalid_ringtone), Toast.LENGTH_SHORT).show();
			return;
		}
		Uri uri = Uri.parse(info.getUri());
		
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					playingPosition = -1;
					adapter.setPlayingPosition(playingPosition);
					adapter.notifyDataSetChanged();
				}
			});
			mediaPlayer.setDataSource(this, uri);
			final AudioManager audioManager = (AudioManager) 
					getSystemService(Context.AUDIO_SERVICE);
			// When the music stream volume is 0, the player gets its source but is never prepared
			// or started.
			if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setLooping(false);
				// prepare() is synchronous, so it blocks the UI thread until the file is ready.
				mediaPlayer.prepare();
				mediaPlayer.start();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCountChanged(int selectedSize, int totalSize) {
		// For example, 3 of 10 selected shows the bar with "check all" and a count of 3, and 10 of
		// 10 switches the button to cancel. Zero hides the bar and clears the selection.
		if (selectedSize == 0) {
			operateLayout.setVisibility(View.GONE);
			adapter.clearSelection();
		} else {
			if (selectedSize == totalSize) {
				operateLayout.setVisibility(View.VISIBLE);
				checkAllButton.setText(R.string.cancel_check_all);
				selectedButton.setText(getString(R.string.selected_format, String.valueOf(selectedSize)));
			} else {
				operateLayout.setVisibility(View.VISIBLE);
				checkAllButton.setText(R.string.check_all);
				selectedButton.setText(getString(R.string.selected_format, String.valueOf(selectedSize)));
			}
		} 
	}
	
	/**
	 * Runs on the loader thread. For each RingtoneManager row, it appends the id column to the uri
	 * column to get a per-tone content uri. It then queries that uri for the DATA column to learn
	 * the file path. Artist is fixed to "System" and duration is left unset.
	 */
	private ArrayList<RingtoneInfo> loadRingtones(int type) {
		ArrayList<RingtoneInfo> ringtones = new ArrayList<RingtoneInfo>();
		
		//第一步：获取所有系统铃声的uri
		RingtoneManager ringtoneManager = new RingtoneManager(this);
		ringtoneManager.setType(type);
		Cursor cursor = ringtoneManager.getCursor();
		while (cursor.moveToNext()) {
			String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
			Uri realUri = Uri.withAppendedPath(Uri.parse(cursor.getString(RingtoneManager.URI_COLUMN_INDEX)),
							cursor.getString(RingtoneManager.ID_COLUMN_INDEX));
			// managedQuery hands the cursor to the activity to manage, which is why it is not
			// closed here.
			Cursor curPath = managedQuery(realUri, new String[]{MediaStore.Audio.Media.DATA}, null, null, null);
			int nIndex = curPath.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
			// Only the first row is read; each per-tone uri is expected to match exactly one
			// record.
			curPath.moveToFirst();
			String path = curPath.getString(nIndex);
			RingtoneInfo info = new RingtoneInfo();
			info.setTitle(title);
			info.setUri(realUri.toString());
			info.setArtist("System");
			info.setPath(path);
			ringtones.add(info);
		}
		return ringtones;
	}
	
	/**
	 * 获取媒体库里的音乐铃声
	 */
	private ArrayList<RingtoneInfo> loadMediaSongs() {
		ArrayList<RingtoneInfo> ringtones = new ArrayList<RingtoneInfo>();
		String sortOrder = MediaStore.Audio.Media.TITLE_KEY;
		// The sort_index setting gives 0 (the default) for title order, 1 for newest added first
		// and 2 for oldest added first.
		if (1 == SettingsUtils.getInt(this, "sort_index", 0)) {
			sortOrder = MediaStore.Audio.Media.DATE_ADDED + " desc";
		} else if (2 == SettingsUtils.getInt(this, "sort_index", 0)) {
			sortOrder = MediaStore.Audio.Media.DATE_ADDED;
		}
		
		Cursor cursor = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				null, 
				null, 
				null, 
				sortOrder);
		if (cursor == null) {// 查询失败时返回null
			// A null return leaves the ringtones field null, and setupAdapter then passes null to
			// the adapter.
			return null;
		}
		while (cursor.moveToNext()) {
			String title = cursor.getString(cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
			String artist = cursor.getString(cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
			// Duration is read as an int, then widened to long.
			long duration = cursor.getInt(cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
			String path = cursor.getString(cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
			// The item uri is the content uri for the file's volume with the _ID appended, the
			// same shape loadRingtones builds.
			Uri uri = Uri.withAppendedPath(
					MediaStore.Audio.Media.getContentUriForPath(path),
					cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));

			RingtoneInfo info = new RingtoneInfo();
			info.setTitle(title);
			info.setUri(uri.toString());
			info.setArtist(artist);
			info.setDuration(duration);
			info.setPath(path);
			ringtones.add(info);
		}
		cursor.close();
		return ringtones;
	}

	@Override
	protected void navigateBack() {
		super.navigateBack();
		onBackPressed();
	}
	
	protected void loadData() {
		progressDialog = ProgressDialog.show(this, null, getString(R.string.load_progress_message));
		new Thread() {
			@Override
			public void run() {
				// 1: system ringtones of the current type, 2: songs from the media library
				if (selectAction == 1) {
					// A type other than these three, or a selectAction other than 1 or 2, leaves
					// ringtones unassigned.
					if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						ringtones = loadRingtones(RingtoneManager.TYPE_RINGTONE);
					} else if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
						ringtones = loadRingtones(RingtoneManager.TYPE_NOTIFICATION);
					} else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
						ringtones = loadRingtones(RingtoneManager.TYPE_ALARM);
					}
				} else if (selectAction == 2) {
					ringtones = loadMediaSongs();
				}
				
				Message message = new Message();
				message.what = 1;
				// Message 1 is sent whatever was loaded, so the dialog always closes and the
				// adapter is always rebuilt.
				handler.sendMessage(message);
			}
		}.start();
	}
	
	protected void setupAdapter() {
		adapter = new AddRingtoneAdapter(this, ringtones, ringtoneType);
		adapter.setPlayListener(this);
		adapter.setSelectionListener(this);
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_check_all:
			adapter.toggleSelectAll();
			break;
		case R.id.btn_selected:	
			// context is inherited from BaseActivity.
			progressDialog = ProgressDialog.show(context, null, getString(R.string.add_progress_message));
			// Playback stops before the worker thread starts writing.
			stopPlayer();
			new Thread() {
				@Override
				public void run() {
					// Selected positions come back as strings and are parsed into indexes into
					// ringtones. Each chosen item is stamped with the current type before
					// insertion.
					for (String position : adapter.getSelectedPositions()) {
						RingtoneInfo info = ringtones.get(Integer.parseInt(position));
						info.setType(ringtoneType);
						RingtoneDao.getInstance(context).insert(info);
					}
					
					// Result code 200 tells the caller that tones were added; finish() is called
					// before message 2 dismisses the dialog.
					setResult(200);
					finish();
					
					Message message = new Message();
					message.what = 2;
					handler.sendMessage(message);
				}
			}.start();
			break;
		default:
			super.onClick(v);
			break;
		}
	}
	
	/**
	 * Nulling the field makes repeated calls harmless, which matters because onStop, onDestroy and
	 * the save path all call this.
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
		// playingPosition only leaves -1 after the adapter exists, so this guard also keeps
		// adapter from being null here.
		if (playingPosition != -1) {
			playingPosition = -1;
			adapter.setPlayingPosition(playingPosition);
			adapter.notifyDataSetChanged();
		}
		stopPlayer();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		stopPlayer();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		RingtoneInfo info = ringtones.get(position);
		// When AppUtils.checkRingtoneRecord returns true for this type and path, the tap does not
		// toggle the row.
		if (!AppUtils.checkRingtoneRecord(context, ringtoneType, info.getPath())) {
			adapter.toggleItem(position);
		}
	}
}
