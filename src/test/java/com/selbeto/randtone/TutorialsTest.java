/*
 * Robolectric tests of the tutorial screens, reached by clicking rows as a user would. The route
 * goes from the main screen into the menu, and from the menu into each tutorial. follow ties the
 * steps together: it clicks a row, reads the intent Robolectric recorded instead of starting an
 * activity, asserts the target class, and builds that activity from the same intent so extras
 * carry over. title reads header_text, which every screen checked here is expected to have.
 */
package com.selbeto.randtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.selbeto.randtone.ui.QuestionTutorialActivity;
import com.selbeto.randtone.ui.RandActivity;
import com.selbeto.randtone.ui.ServiceTutorialActivity;
import com.selbeto.randtone.ui.SoftwareTutorialActivity;
import com.selbeto.randtone.ui.TutorialsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TutorialsTest extends AppTestBase {

    /**
     * getNextStartedActivity consumes the recorded intent, so several follows from the same menu
     * each see only their own click. A click that starts nothing gives null and fails on
     * getComponent.
     */
    private static <T extends Activity> T follow(Activity from, int row, Class<T> screen) {
        from.findViewById(row).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.header_text)).getText().toString();
    }

    @Test
    public void menuOpensEachTutorialWithItsTitleAndBackImage() {
        RandActivity main = Robolectric.buildActivity(RandActivity.class).setup().get();
        TutorialsActivity menu = follow(main, R.id.tutorials_layout, TutorialsActivity.class);
        assertEquals(app.getString(R.string.tutorials_title), title(menu));

        SoftwareTutorialActivity software = follow(menu, R.id.software_tutorial_layout, SoftwareTutorialActivity.class);
        assertEquals(app.getString(R.string.software_tutorial), title(software));
        // Each of these six texts must be tappable as a link. It needs a LinkMovementMethod and
        // exactly one URLSpan, and the cast to Spanned fails if the text is a plain String.
        for (int id : new int[]{R.id.tv_hw_software_tutorial_1, R.id.tv_hw_software_tutorial_2, R.id.tv_xiaomi_software_tutorial_1,
                R.id.tv_xiaomi_software_tutorial_2, R.id.tv_oppo_software_tutorial_1, R.id.tv_oppo_software_tutorial_2}) {
            TextView text = (TextView) software.findViewById(id);
            assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
            Spanned spanned = (Spanned) text.getText();
            assertEquals(1, spanned.getSpans(0, spanned.length(), URLSpan.class).length);
        }

        QuestionTutorialActivity question = follow(menu, R.id.question_tutorial_layout, QuestionTutorialActivity.class);
        assertEquals(app.getString(R.string.question_tutorial), title(question));
        assertTrue(((TextView) question.findViewById(R.id.question_tutorial_text)).getText().toString()
                .contains("问：为什么微信铃声不能随机？"));

        View back = question.findViewById(R.id.header_back_image);
        assertEquals(View.VISIBLE, back.getVisibility());
        // The back image is expected to call finish(), which is what isFinishing then reports.
        back.performClick();
        assertTrue(question.isFinishing());
    }

    @Test
    public void serviceTutorialFollowsTheServiceState() {
        // Built directly, skipping the main screen, since only the menu row matters here.
        TutorialsActivity menu = Robolectric.buildActivity(TutorialsActivity.class).setup().get();
        ServiceTutorialActivity service = follow(menu, R.id.service_tutorial_layout, ServiceTutorialActivity.class);
        assertEquals(app.getString(R.string.service_tutorial), title(service));
        View button = service.findViewById(R.id.btn_open_status);
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        // Robolectric does not check intents by default, so this first click's settings intent is
        // simply recorded.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(service).getNextStartedActivity().getAction());
        // From here on, starting an intent that no installed activity resolves throws
        // ActivityNotFoundException. The second click is expected to end in the toast rather than
        // a crash.
        shadowOf(app).checkActivities(true);
        button.performClick();
        assertEquals("您的手机不支持辅助服务", ShadowToast.getTextOfLatestToast());

        enableAccessibilityService();
        // A fresh screen is built so its setup sees the enabled service. Its button must then be
        // GONE, not merely invisible.
        ActivityController<ServiceTutorialActivity> again = Robolectric.buildActivity(ServiceTutorialActivity.class).setup();
        assertEquals(View.GONE, again.get().findViewById(R.id.btn_open_status).getVisibility());
    }
}
