/*
 * Main screen with two pager pages, a ringtone page and a settings page. Each page pairs a
 * fragment class name with a Bundle that carries its preference XML resource under the key "xml",
 * and the pages are bound to a ViewPager with a tab indicator. On creation it also makes sure a
 * RandTone folder exists on external storage when AlarmScheduler reports the SD card available. It
 * then opens GuideActivity unless the "needguide" preference equals 2. onResume and onPause report
 * session timing to MobclickAgent.
 */
package com.selbeto.randtone.app;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.selbeto.randtone.R;
import com.selbeto.randtone.b.AlarmScheduler;
import com.selbeto.randtone.b.PreferenceUtils;
import com.selbeto.randtone.c.PageInfo;
import com.selbeto.randtone.c.PagerAdapter;
import com.selbeto.randtone.ringtone.GuideActivity;
import com.selbeto.randtone.ringtone.RingtoneFragment;
import com.selbeto.randtone.settings.SettingsFragment;
import com.selbeto.viewpagerindicator.TabPageIndicator;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

/**
 * 主窗口
 */
public class RandToneActivity extends FragmentActivity {
    private PagerAdapter pagerAdapter;
    private ArrayList<PageInfo> pages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_tabs);
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bar_bg));
        actionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.drawable.bar_sp_bg));
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        pages = new ArrayList<PageInfo>();

        Bundle tab1 = new Bundle();
        tab1.putInt("xml", R.xml.ringtone_preference);
        // The Bundle travels inside PageInfo with the fragment's class name, and pages are added
        // to the list in the order the adapter receives them.
        PageInfo page1 = new PageInfo(getString(R.string.title_tab1), RingtoneFragment.class.getName(), tab1);
        pages.add(page1);

        Bundle tab2 = new Bundle();
        tab2.putInt("xml", R.xml.settings_preference);
        PageInfo page2 = new PageInfo(getString(R.string.title_tab3), SettingsFragment.class.getName(), tab2);
        pages.add(page2);
        pagerAdapter = new PagerAdapter(getSupportFragmentManager(), pages);
        viewPager.setAdapter(pagerAdapter);
        TabPageIndicator pageIndicator = (TabPageIndicator) findViewById(R.id.page_indicator);
        pageIndicator.setViewPager(viewPager);
        setTitle(R.string.app_name_short);
        // 在SD卡中动态创建文件夹
        boolean createSuccess = AlarmScheduler.isSdCardAvailable();
        if (createSuccess) {
            // sd可读可写
            File autoFile = new File(Environment.getExternalStorageDirectory(), "/RandTone");
            if (!autoFile.exists()) {
                autoFile.mkdir();
            }
        }
        // 执行新手引导操作
        int needGuide = PreferenceUtils.getInt(this, "needguide", 1);
        // A missing preference yields 1, so the guide opens. Only a stored 2 skips it, and nothing
        // in this class writes that value.
        if (needGuide != 2) {
            Intent guideIntent = new Intent(this, GuideActivity.class);
            startActivity(guideIntent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this); // 统计时长
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this); // 统计时长
    }
}
