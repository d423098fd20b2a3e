/*
 * Lets the user pick ringtones of the type given by the "ringtone_type" extra from a list, with
 * preview playback and a selection action mode. onCreate reads the launch extras, sets up the list
 * view, shows a progress dialog and starts LoadRingtonesThread. The static loaders build
 * RingtoneItem lists from RingtoneManager and from the external media store. The adapter reports
 * row taps through SelectionListener and preview requests through ItemPlayListener.
 * playingPosition and the single player field are shared by togglePlayback, onStop and onDestroy,
 * so starting one preview always stops the previous one.
 */
package com.selbeto.randtone.ringtone;

import android.app.ActionBar;
import android.app.Activity;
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
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.selbeto.randtone.R;
import com.selbeto.randtone.model.RingtoneItem;
import com.selbeto.randtone.util.AlarmScheduler;
import com.selbeto.randtone.util.PreferenceUtils;
import com.selbeto.randtone.util.SelectionListener;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity for setting a ringtone and editing the ringtone list.
 */
public class AddRingtonesActivity extends Activity
        implements AdapterView.OnItemClickListener, SelectionListener, ItemPlayListener{
	/**
	 * Set once from the launch intent in onCreate; ringtoneType also goes to the adapter and to
	 * AlarmScheduler.isSelectable.
	 */
	int ringtoneType;
	int selectAction;
	int selectedSize;
	
	private ListView listView;
	
	protected ProgressDialog progressDialog;
	/**
	 * Created with the activity itself while the instance is being constructed.
	 */
	protected Handler handler = new RingtoneHandler(this);
	
	/**
	 * Backs the adapter; list positions index straight into it, so it must be assigned before
	 * setupAdapter, onItemClick or togglePlayback run.
	 */
	ArrayList<RingtoneItem> ringtones;
	
	
    /**
     * -1 means no row is marked as playing; otherwise this holds the row whose preview was last
     * requested, copied into the adapter with setPlayingPosition.
     */
    int playingPosition = -1;
    
    /**
     * The {@link MediaPlayer} being used for playing back ringtones.
     */
    private MediaPlayer player;
    
    Context context;
	ActionMode actionMode;
	RingtoneAdapter adapter;
	
	 /**
     * Stops playback of any currently playing ringtone.
     */
    final void stopPlayer() {
        // The player is nulled after release so that togglePlayback's isPlaying check and later
        // stopPlayer calls never touch a released player.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }
    
    /**
     * Collects the system ringtones of the given type.
     */
    static ArrayList<RingtoneItem> loadSystemRingtones(AddRingtonesActivity activity, int type) {
        ArrayList<RingtoneItem> list = new ArrayList<>();
        RingtoneManager manager = new RingtoneManager(activity);
        manager.setType(type);
        Cursor cursor = manager.getCursor();
        while (cursor.moveToNext()) {
            String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            // The URI column holds a base content URI and the ID column the row id; for example, a
            // base URI and id 42 give the base URI plus "/42".
            Uri uri = Uri.withAppendedPath(Uri.parse(cursor.getString(RingtoneManager.URI_COLUMN_INDEX)),
                    cursor.getString(RingtoneManager.ID_COLUMN_INDEX));
            // managedQuery ties this cursor to the activity lifecycle; the "_data" path it returns
            // is later checked by AlarmScheduler.isValidSource before playback.
            Cursor dataCursor = activity.managedQuery(uri, new String[]{"_data"}, null, null, null);
            int dataIndex = dataCursor.getColumnIndexOrThrow("_data");
            dataCursor.moveToFirst();
            String path = dataCursor.getString(dataIndex);
            RingtoneItem item = new RingtoneItem();
            item.setTitle(title);
            item.setUri(uri.toString());
            // System tones all get the fixed artist "System" and no duration.
            item.setArtist("System");
            item.setPath(path);
            list.add(item);
        }
        return list;
    }
    
    /**
     * Collects the audio files of the external media store, sorted by the
     * "sort_index" preference. Returns null if the query gives no cursor.
     */
    static ArrayList<RingtoneItem> loadMediaRingtones(AddRingtonesActivity activity) {
        ArrayList<RingtoneItem> result = null;
        ArrayList<RingtoneItem> list = new ArrayList<>();
        String sortOrder = "title_key";
        // With "sort_index" 1 the newest files come first and with 2 the oldest; 0 or any other
        // value sorts by title_key.
        if (1 == PreferenceUtils.getInt(activity, "sort_index", 0)) {
            sortOrder = "date_added desc";
        } else if (2 == PreferenceUtils.getInt(activity, "sort_index", 0)) {
            sortOrder = "date_added";
        }
        Cursor cursor = activity.getContentResolver()
                .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, sortOrder);
        // A null cursor makes the method return null, not an empty list, so callers must handle
        // both.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                String artist = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
                // Duration is read as an int and widened to long.
                long duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
                String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                // getContentUriForPath chooses the internal or external audio URI from the file
                // path; appending _id then gives the item's own URI.
                Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.getContentUriForPath(path),
                        cursor.getString(cursor.getColumnIndexOrThrow("_id")));
                RingtoneItem item = new RingtoneItem();
                item.setTitle(title);
                item.setUri(uri.toString());
                item.setArtist(artist);
                item.setDuration(duration);
                item.setPath(path);
                list.add(item);
            }
            cursor.close();
            return list;
        }
        return result;
    }
    
    /**
     * Builds the list view adapter and sets it on the list view.
     */
    protected final void setupAdapter() {
        // The adapter shares the ringtones list and type; both listeners are attached before any
        // row can report back.
        adapter = new RingtoneAdapter(this, ringtones, ringtoneType);
        adapter.setItemPlayListener(this);
        listView.setAdapter(adapter);
        adapter.setSelectionListener(this);
    }
    
    
    /**
     * Starts or stops preview playback of the ringtone at the given list position.
     * 
     * @param listPosition The view's position in the list view.
     */
    @Override
    public final void togglePlayback(int listPosition) {
    	/*if playing ringtone position is selected*/
        if (playingPosition == listPosition && player != null 
        		&& player.isPlaying()) {
            // A second tap on the row that is playing stops it: the mark is cleared in the adapter
            // first, then the player is released.
            playingPosition = -1;

            // Notify the adapter that there is no longer a playing ringtone.
            adapter.setPlayingPosition(playingPosition);
            adapter.notifyDataSetChanged();

            stopPlayer();
        } else {
            // Any other row, or the same row after its preview ended, becomes the playing row, and
            // stopPlayer releases the old preview before a new one starts.
            playingPosition = listPosition;
            adapter.setPlayingPosition(playingPosition);
            
			adapter.notifyDataSetChanged();
            stopPlayer();
			RingtoneItem item = ringtones.get(listPosition);
			// For an invalid path the toast shows but playingPosition still marks this row while
			// no player exists.
			if (!AlarmScheduler.isValidSource(item.getPath())) {
				Toast toast = Toast.makeText(this, getString(R.string.title_invalid_source), Toast.LENGTH_SHORT);
				toast.show();
				return;
			}
            Uri uri = Uri.parse(item.getUri());

            /*
             * Sets up and starts preview playback on the music stream; the player
             * is only prepared and started when the music volume is not zero.
             */
            try {
                player = new MediaPlayer();
                player.setOnCompletionListener(new PlaybackCompletionListener(this));
                player.setDataSource(this, uri);
                final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // With music volume zero, the player gets its data source but is never prepared or
                // started, so isPlaying stays false and the next tap on this row takes this start
                // branch again.
                if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.setLooping(false);
                    player.prepare();
                    player.start();
                }
            } catch (IllegalStateException e) {
            	e.printStackTrace();
            } catch (IOException e) {
            	e.printStackTrace();
            }
        }
    }

	@Override
	public void onChangeActionMode(View view) {
		// A non-null view starts the action mode only when none is active; a null view finishes
		// the active one.
		if (view != null) {
			if (actionMode == null) {
				actionMode = startActionMode(new ActionModeCallback(this, view));
			}			
		}else {
			if (actionMode != null) {
				actionMode.finish();
			}
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_addringtones);
         
        /*show actionbar*/
        ActionBar ac = getActionBar();
        ac.setBackgroundDrawable(getResources().
        		getDrawable(R.drawable.actionbar_cycle_bg));
        ac.setSplitBackgroundDrawable(getResources().
        		getDrawable(R.drawable.actionbar_split_bg));
        ac.setDisplayShowHomeEnabled(false);
        context = this;
        AlarmScheduler.styleActionBar(getActionBar());
        
        
        Intent intent = getIntent();
		// Missing extras default to TYPE_RINGTONE, select action 1 and selected size 0.
		ringtoneType = intent.getIntExtra("ringtone_type", RingtoneManager.TYPE_RINGTONE);
		selectAction = intent.getIntExtra("select_action", 1);
		selectedSize = intent.getIntExtra("selected_size_key", 0);
		
		

		/*initial list view*/
		listView = (ListView) findViewById(R.id.cursor_list);
		listView.setDivider(null);
		listView.setOnItemClickListener(this);

		// The dialog stays up while LoadRingtonesThread runs, started right after it.
		progressDialog = ProgressDialog.show(this,null, getString(R.string.title_loading_system_ringtone));
		Thread loadSystemRingtone = new LoadRingtonesThread(this);
		loadSystemRingtone.start();

	}

    @Override
    protected void onDestroy() {
        stopPlayer();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
            long rowId) {
    	
    	RingtoneItem item = ringtones.get(position);
    	// The row toggles its selection only when AlarmScheduler.isSelectable returns false for
    	// this type and path; otherwise the click does nothing.
    	if (AlarmScheduler.isSelectable(context, ringtoneType, item.getPath()) == false) {
    		adapter.toggleSelection(position);
    	}
    }

	@Override
	protected void onPause() {
		 super.onPause();
		 // The MobclickAgent session calls are paired: onPause here, onResume in onResume.
		 MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		 MobclickAgent.onResume(this);
	}

	@Override
	protected void onStop() {
		// The playing mark is cleared before the player is released, so the list does not keep
		// showing a preview that stopped when the activity left view.
		if (playingPosition != -1) {
			playingPosition = -1;
			adapter.setPlayingPosition(playingPosition);
			adapter.notifyDataSetChanged();
		}
		stopPlayer();
		super.onStop();
	}

}
