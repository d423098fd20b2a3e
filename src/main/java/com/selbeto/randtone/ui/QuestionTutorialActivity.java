/*
 * Shows a fixed help screen of questions and answers about why random ringtones may fail. onCreate
 * sets the layout and then calls initViews, which fills in the title and back button inherited
 * from BaseActivity and then loads one TextView with styled HTML text.
 */
package com.selbeto.randtone.ui;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.selbeto.randtone.R;
import com.selbeto.randtone.base.BaseActivity;

public class QuestionTutorialActivity extends BaseActivity {

    private TextView questionText;

    @Override
    public void initViews() {
        super.initViews();

        titleView.setText(R.string.question_tutorial);
        backButton.setVisibility(View.VISIBLE);

        questionText = (TextView) findViewById(R.id.question_tutorial_text);
        // Html.fromHtml turns the markup into styled spans: each question is drawn in one red and
        // each answer in one blue, and the br tags put a blank line between the four pairs.
        questionText.setText(Html.fromHtml("<font color='#D84E43'>问：为什么铃声不能随机？</font><br/>" +
                "<font color='#2681C7'>答：①确认打开了百变铃声辅助服务；②相应类型的铃声列表中添加了至少一个铃声；③请务必在权限管理中开启百变铃声的所有权限，包括开机自启动、进程清理的免杀白名单，并检查存储卡是否正常；④不要设置联系人专属铃声；</font><br/><br/>" +
                "<font color='#D84E43'>问：为什么微信铃声不能随机？</font><br/>" +
                "<font color='#2681C7'>答：请确保微信中的“我”☞“设置”☞“新消息提醒”☞“新消息提示音”为“跟随系统”。</font><br/><br/>" +
                "<font color='#D84E43'>问：为什么百变铃声辅助服务打开以后过一段时间会自动关闭？</font><br/>" +
                "<font color='#2681C7'>答：请仔细阅读新手指导中的“常驻后台设置”。</font><br/><br/>" +
                "<font color='#D84E43'>问：为什么双卡手机只能卡一可以随机，卡二不可以？</font><br/>" +
                "<font color='#2681C7'>答：请设置卡二跟随卡一的铃声，不要分卡设置铃声。</font><br/><br/>"));
    }

    @Override
    protected void navigateBack() {
        super.navigateBack();

        // Sends the title bar's back action to the standard back behaviour, so it closes this
        // screen like the system back key.
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_tutorial);

        // initViews must come after setContentView, because findViewById only finds views once the
        // layout is set.
        initViews();
    }
}
