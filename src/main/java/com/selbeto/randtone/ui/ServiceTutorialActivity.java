/*
 * Helps the user turn on the app's accessibility service and shows whether it is on. Every
 * onResume asks AccessibilityManager for the enabled services, then hides or shows the status
 * text. Tapping that text opens the system accessibility settings. Because the check runs on
 * resume, coming back from settings refreshes the status without any other hook.
 */
package com.selbeto.randtone.ui;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;
import android.widget.Toast;

import com.selbeto.randtone.R;
import com.selbeto.randtone.base.BaseActivity;

import java.util.List;

public class ServiceTutorialActivity extends BaseActivity {

    private TextView statusText;

    /**
     * Returns true only when an enabled service's id equals this package plus
     * "/.services.RandToneService", the short component form for a class under the package; e.g.
     * package com.selbeto.randtone gives "com.selbeto.randtone/.services.RandToneService".
     */
    private boolean isServiceEnabled() {
        AccessibilityManager accessibilityManager = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
        // Only services registered with FEEDBACK_GENERIC are listed, so the service has to declare
        // that feedback type to be found here.
        List<AccessibilityServiceInfo> accessibilityServices =
                accessibilityManager.getEnabledAccessibilityServiceList(
                        AccessibilityServiceInfo.FEEDBACK_GENERIC);
        for (AccessibilityServiceInfo info : accessibilityServices) {
            if (info.getId().equals(getPackageName() + "/.services.RandToneService")) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void initViews() {
        super.initViews();

        titleView.setText(R.string.service_tutorial);
        backButton.setVisibility(View.VISIBLE);

        statusText = (TextView) findViewById(R.id.btn_open_status);
        statusText.setOnClickListener(this);
    }

    @Override
    protected void navigateBack() {
        super.navigateBack();

        onBackPressed();
    }

    public void onButtonClicked(View v) {
        if (v.getId() == R.id.btn_open_status) {
            try {
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(this, "您的手机不支持辅助服务", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_open_status) {
            try {
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(this, "您的手机不支持辅助服务", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        } else {
            // Any other id goes to BaseActivity's click handling.
            super.onClick(v);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_tutorial);

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While the service is on, the status text is hidden, so the prompt to open it shows only
        // while the service is off; the text is still updated to match the current state.
        if (isServiceEnabled()) {
            statusText.setVisibility(View.GONE);
            statusText.setText(R.string.service_on);
        } else {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.service_off);
        }
    }
}
