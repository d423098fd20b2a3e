/*
 * Shows the alarm ringtones loaded by BaseRingtonesActivity in a list, with the current default
 * alarm tone's title above it and a button wired to DefaultRingtoneClickListener. onCreate sets
 * the type to TYPE_ALARM, binds the views and calls loadRingtones. The refreshDefaultRingtone
 * override attaches the inherited adapter and reads the system default alarm. confirmSetDefault
 * opens a dialog whose OK button passes the item to ConfirmSetListener, and a list tap only moves
 * the adapter's playing mark.
 */
package com.selbeto.randtone.ringtone;

import android.app.AlertDialog;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbeto.randtone.R;
import com.selbeto.randtone.model.RingtoneItem;

public class AlarmRingtonesActivity extends BaseRingtonesActivity 
	implements AdapterView.OnItemClickListener {
    Context context;
    private TextView defaultRingtoneText;
	private View clearButton;
	
	
	private ListView listView;

    @Override
    protected final void refreshDefaultRingtone() {
        listView.setAdapter(adapter);
        
        Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(this,
                RingtoneManager.TYPE_ALARM);
        // When no Ringtone is returned for the default URI, the label keeps the unknown-title
        // text.
        Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), defaultRingtoneUri);
        String title = getString(R.string.title_unknown);
        if (ringtone != null) {
        	title = ringtone.getTitle(this);
        }
        defaultRingtoneText.setText(title);
    }

    @Override
    public final void confirmSetDefault(int listPosition) {
        RingtoneItem item = ringtones.get(listPosition);
        String itemUriString = item.getUri();
        Uri checkUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
        
        // The dialog appears only when there is no default or its URI string differs from the
        // item's; picking the tone that is already the default does nothing.
        if (checkUri == null 
        		|| (checkUri != null && !itemUriString.equals(checkUri.toString())) ) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.default_title)
                    .setIcon(R.drawable.ic_action_settings)
                    .setMessage(getString(R.string.default_message, item.getTitle()))
                    .setNegativeButton(R.string.default_cancel_button, null)
                    .setPositiveButton(R.string.default_ok_button, new ConfirmSetListener(this, item))
                    .setCancelable(true)
                    .create()
                    .show();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_alarmringtones);
        context = this;
        // The type is set before loadRingtones runs, so that load sees TYPE_ALARM.
        setRingtoneType(RingtoneManager.TYPE_ALARM);

        /*initial view*/
		defaultRingtoneText = (TextView) findViewById(R.id.current_default_ringtone);
		clearButton = findViewById(R.id.clear_default_ringtone);
		listView = (ListView) findViewById(R.id.cursor_list);
		listView.setDivider(null);

		listView.setOnItemClickListener(this);
		clearButton.setOnClickListener(new DefaultRingtoneClickListener(this));
		loadRingtones();

    }
    @Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long rowId) {
		// A tap marks the row as playing and redraws the list, without starting any playback in
		// this class.
		adapter.setPlayingPosition(position);
		adapter.notifyDataSetChanged();
	}

}
