/*
 * Shows background-running instructions in six text views, two per group. initViews sets the title
 * and back button, then gives each view a LinkMovementMethod so that links inside its text respond
 * to taps. No text is set here, only how touches are handled.
 */
package com.selbeto.randtone.ui;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.selbeto.randtone.R;
import com.selbeto.randtone.base.BaseActivity;

public class SoftwareTutorialActivity extends BaseActivity {

    private TextView hwTextOne;
    private TextView hwTextTwo;

    private TextView xiaomiTextOne;
    private TextView xiaomiTextTwo;

    private TextView oppoTextOne;
    private TextView oppoTextTwo;

    @Override
    public void initViews() {
        super.initViews();

        titleView.setText(R.string.software_tutorial);
        backButton.setVisibility(View.VISIBLE);

        hwTextOne = (TextView) findViewById(R.id.tv_hw_software_tutorial_1);
        // Without a movement method, link spans in a TextView are drawn but do not react to taps.
        // LinkMovementMethod.getInstance returns one shared instance, which serves all six views.
        hwTextOne.setMovementMethod(LinkMovementMethod.getInstance());

        hwTextTwo = (TextView) findViewById(R.id.tv_hw_software_tutorial_2);
        hwTextTwo.setMovementMethod(LinkMovementMethod.getInstance());

        xiaomiTextOne = (TextView) findViewById(R.id.tv_xiaomi_software_tutorial_1);
        xiaomiTextOne.setMovementMethod(LinkMovementMethod.getInstance());

        xiaomiTextTwo = (TextView) findViewById(R.id.tv_xiaomi_software_tutorial_2);
        xiaomiTextTwo.setMovementMethod(LinkMovementMethod.getInstance());

        oppoTextOne = (TextView) findViewById(R.id.tv_oppo_software_tutorial_1);
        oppoTextOne.setMovementMethod(LinkMovementMethod.getInstance());

        oppoTextTwo = (TextView) findViewById(R.id.tv_oppo_software_tutorial_2);
        oppoTextTwo.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void navigateBack() {
        super.navigateBack();

        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews runs, because each findViewById there depends on
        // it and a missing view would throw on the setMovementMethod call.
        setContentView(R.layout.activity_software_tutorial);

        initViews();
    }
}
