/*
 * Menu screen that leads to the three tutorial screens. initViews makes this activity the click
 * listener for three layout rows, and onClick maps the tapped row's id to
 * QuestionTutorialActivity, ServiceTutorialActivity or SoftwareTutorialActivity. Each is started
 * on top of this one, so going back returns here.
 */
package com.selbeto.randtone.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selbeto.randtone.R;
import com.selbeto.randtone.base.BaseActivity;

public class TutorialsActivity extends BaseActivity {

    private View serviceLayout;
    private View softwareLayout;
    private View questionLayout;

    @Override
    public void initViews() {
        super.initViews();

        titleView.setText(R.string.tutorials_title);
        backButton.setVisibility(View.VISIBLE);

        serviceLayout = findViewById(R.id.service_tutorial_layout);
        serviceLayout.setOnClickListener(this);

        softwareLayout = findViewById(R.id.software_tutorial_layout);
        softwareLayout.setOnClickListener(this);

        questionLayout = findViewById(R.id.question_tutorial_layout);
        questionLayout.setOnClickListener(this);
    }

    @Override
    protected void navigateBack() {
        super.navigateBack();

        onBackPressed();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // A switch on R.id values compiles only because app module resource ids are constant
        // fields; any id not listed reaches the default branch.
        switch (v.getId()) {
            case R.id.question_tutorial_layout:
                intent = new Intent(this, QuestionTutorialActivity.class);
                startActivity(intent);
                break;
            case R.id.service_tutorial_layout:
                intent = new Intent(this, ServiceTutorialActivity.class);
                startActivity(intent);
                break;
            case R.id.software_tutorial_layout:
                intent = new Intent(this, SoftwareTutorialActivity.class);
                startActivity(intent);
                break;
            default:
                // Any other view, including those BaseActivity wires to this listener, is handed
                // back to BaseActivity.
                super.onClick(v);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews follows setContentView so the three rows exist when their listeners are set.
        setContentView(R.layout.activity_tutorials);

        initViews();
    }
}
