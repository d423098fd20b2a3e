/*
 * Manages the saved alarm tones. It shows the title of the current system default alarm tone, has
 * a row that opens the system sound settings, and lists the saved tones through the inherited
 * ringtoneList and ringtoneAdapter. onCreate sets the layout, then the alarm type, then builds the
 * views and empty adapter, then calls initData, which triggers the inherited loadRingtones.
 * Tapping a row expands or collapses it, and the adapter's set callback asks for confirmation
 * before making that tone the system alarm. onResume re-reads the current default, so the label
 * stays current after returning from the settings screen.
 */
package com.selbeto.randtone.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbeto.randtone.R;
import com.selbeto.randtone.adapter.SelectedRingtoneAdapter;
import com.selbeto.randtone.data.RingtoneInfo;
import com.selbeto.randtone.utils.AppUtils;

import java.util.ArrayList;

public class AlarmTonesMgrActivity extends RingtoneListActivity implements
	AdapterView.OnItemClickListener {
	
	private TextView currentRingtoneTitle;
	private View settingLayout;
	
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_tones_mgr);
		
		// The type is set before initData reaches the inherited loadRingtones.
		setRingtoneType(RingtoneManager.TYPE_ALARM);
		initViews();
		initData();
	}

	@Override
	public void initViews() {
		super.initViews();
		
		titleView.setText(R.string.alarm_ringtone_manager_title);
		backButton.setVisibility(View.VISIBLE);
		
		currentRingtoneTitle = (TextView)findViewById(R.id.current_msg_ringtone_title);
		settingLayout = findViewById(R.id.current_msg_ringtone_setting_layout);
		settingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent();
					// This explicit component targets the system settings app's sound screen; if
					// it cannot be started, the exception is only logged.
					intent.setComponent(new ComponentName("com.android.settings",
							"com.android.settings.SoundSettings"));
					intent.setAction("android.intent.action.VIEW");
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		listView = (ListView)findViewById(R.id.selected_ringtones_list);
		listView.setOnItemClickListener(this);
		
		// The adapter keeps this same list object in ringtoneList, so later changes to the list
		// show through the adapter after a data-changed notification.
		ringtoneList = new ArrayList<RingtoneInfo>();
		ringtoneAdapter = new SelectedRingtoneAdapter(
				this, 
				ringtoneList, 
				RingtoneManager.TYPE_ALARM);
		// Registering this activity routes the adapter's set action to onSetClick.
		ringtoneAdapter.setListener(this);
		listView.setAdapter(ringtoneAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ringtoneAdapter.toggleExpanded(position);
		ringtoneAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// stopPlayback only re-reads the default alarm uri and writes its title into the label.
		stopPlayback();
	}
	
	@Override
	public void onSetClick(final int position) {
		final RingtoneInfo info = ringtoneList.get(position);
		String uri = info.getUri();
		Uri defaultUri = RingtoneManager.getActualDefaultRingtoneUri(
				AlarmTonesMgrActivity.this, RingtoneManager.TYPE_ALARM);
		// Uris are compared as strings. A tone that is already the default returns without a
		// dialog, and a null default always shows the dialog.
		if (defaultUri != null && uri.equals(defaultUri.toString())) {
			return;
		}
		new AlertDialog.Builder(AlarmTonesMgrActivity.this)
			.setTitle(R.string.set_ringtone)
			.setIcon(R.drawable.ic_dialog_alert)
			.setMessage(getString(R.string.set_alarm_ringtone, info.getTitle()))
			.setNegativeButton(R.string.cancel_btn_text, null)
			.setPositiveButton(R.string.ok_btn_text, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only on success are the label and the list refreshed.
					boolean isSetSuccess = AppUtils.setRingtone(
							context, info, RingtoneManager.TYPE_ALARM);
					if (isSetSuccess) {
						stopPlayback();
						loadRingtones();
					}
				}
			})
			.setCancelable(true)
			.create()
			.show();
	}

	private void stopPlayback() {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(
				this, RingtoneManager.TYPE_ALARM);
		Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
		String title = getString(R.string.current_ringtone_title_text);
		if (ringtone != null) {
			// When getRingtone returns null, the label keeps the fallback string resource.
			title = ringtone.getTitle(this);
		}
		currentRingtoneTitle.setText(title);
	}
	
	@Override
	public void initData() {
		loadRingtones();
	}
}
