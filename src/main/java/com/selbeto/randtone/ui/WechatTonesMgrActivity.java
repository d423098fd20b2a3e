/*
 * Notification ringtone screen built on RingtoneListActivity. It fixes the type to
 * TYPE_NOTIFICATION, wires the list view to the shared adapter, and shows the title of the system
 * default notification sound, refreshed on every resume and after a successful set. Tapping a row
 * toggles its expanded state, and the set action asks for confirmation before passing the entry to
 * AppUtils.setRingtone. The header row opens the system sound settings.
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

public class WechatTonesMgrActivity extends RingtoneListActivity implements AdapterView.OnItemClickListener {

    private View currentRingtoneSettingLayout;
    private TextView currentRingtoneTitle;
    private ListView selectedRingtonesList;

    /**
     * 显示当前默认通知铃声的标题
     */
    private void updateCurrentRingtoneTitle() {
        // When no ringtone resolves from the default URI, the placeholder string from resources is
        // shown instead.
        Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION);
        Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
        String title = getString(R.string.current_ringtone_title_text);
        if (ringtone != null) {
            title = ringtone.getTitle(WechatTonesMgrActivity.this);
        }
        currentRingtoneTitle.setText(title);
    }

    /**
     * 初始化视图元素
     */
    @Override
    public void initViews() {
        super.initViews();

        titleView.setText(R.string.wechat_ringtone_manager_title);
        backButton.setVisibility(View.VISIBLE);

        currentRingtoneTitle = (TextView) findViewById(R.id.current_msg_ringtone_title);
        currentRingtoneSettingLayout = findViewById(R.id.current_msg_ringtone_setting_layout);
        currentRingtoneSettingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent();
                    // Targets the system settings sound screen by explicit component; if a device
                    // has no such activity, the thrown exception is caught and printed, and
                    // nothing opens.
                    intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.SoundSettings"));
                    intent.setAction("android.intent.action.VIEW");
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        selectedRingtonesList = (ListView) findViewById(R.id.selected_ringtones_list);
        selectedRingtonesList.setOnItemClickListener(this);
        // Starts with an empty list so the adapter and the add dialog have a non-null list before
        // loadRingtones replaces it.
        ringtoneList = new ArrayList<>();
        ringtoneAdapter = new SelectedRingtoneAdapter(this, ringtoneList, RingtoneManager.TYPE_NOTIFICATION);
        ringtoneAdapter.setListener(this);
        selectedRingtonesList.setAdapter(ringtoneAdapter);
    }

    /**
     * 设置默认铃声
     *
     * @param position 铃声信息在集合列表中的索引
     */
    @Override
    public void onSetClick(int position) {
        final RingtoneInfo ringtoneInfo = ringtoneList.get(position);
        String selectedRingtoneUri = ringtoneInfo.getUri();

        Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(WechatTonesMgrActivity.this, RingtoneManager.TYPE_NOTIFICATION);
        // Compares URI strings; choosing the entry that is already the default does nothing.
        if (ringtoneUri != null && selectedRingtoneUri.equals(ringtoneUri.toString())) {
            return;
        }

        new AlertDialog.Builder(this).setTitle(R.string.set_ringtone)
                .setIcon(R.drawable.ic_dialog_alert)
                .setMessage(getString(R.string.set_wechat_ringtone, ringtoneInfo.getTitle()))
                .setNegativeButton(R.string.cancel_btn_text, null)
                .setPositiveButton(R.string.ok_btn_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The title and the list are refreshed only when setRingtone reports
                        // success.
                        if (AppUtils.setRingtone(context, ringtoneInfo, RingtoneManager.TYPE_NOTIFICATION)) {
                            updateCurrentRingtoneTitle();
                            loadRingtones();
                        }
                    }
                }).setCancelable(true).create().show();
    }

    /**
     * 初始化数据集
     */
    @Override
    public void initData() {
        // Only starts the background query; the base class's initData is not called here.
        loadRingtones();
    }

    /**
     * 创建事件响应
     *
     * @param savedInstanceState 实例状态
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wechat_tones_mgr);
        // The type must be set before initViews and initData, since loadRingtones and the add flow
        // read it.
        setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);

        // 初始化视图
        initViews();
        // 初始化数据
        initData();
    }

    /**
     * 条目点击事件处理
     *
     * @param adapterView 列表控件
     * @param view        条目视图
     * @param position    条目索引
     * @param l           id
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Toggles the tapped row's expanded state and redraws the list to show the change.
        ringtoneAdapter.toggleExpanded(position);
        ringtoneAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the default on each resume, so a change made in system settings shows when the
        // user returns.
        updateCurrentRingtoneTitle();
    }
}
