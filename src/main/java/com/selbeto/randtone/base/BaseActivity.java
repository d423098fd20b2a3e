/*
 * Base for the app's activities: onCreate stores the context, builds a fling detector, tints the
 * status and navigation bars on Lollipop and later, and registers the activity with ActivityStack.
 * Touch events go both to normal view dispatch and to the detector, whose SwipeListener turns
 * horizontal flings into the onSwipeLeft and onSwipeRight hooks. initViews binds the shared header
 * so that a tap on the back image reaches navigateBack through onClick. Forward navigation plays
 * push-left animations and back navigation plays push-right ones.
 */
package com.selbeto.randtone.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbeto.randtone.R;

public abstract class BaseActivity extends Activity implements View.OnClickListener {
    protected Context context;
    protected ImageView backButton;
    protected TextView titleView;
    protected GestureDetector gestureDetector;

    private int minSwipeDistance;
    private int minSwipeVelocity;
    private int maxSwipeOffset;

    private void initSwipeDetector() {
        gestureDetector = new GestureDetector(this, new SwipeListener());
        // The cast truncates the density, so a density of 2.625 gives 2 and thresholds of 100 px
        // travel, 100 px vertical drift and 400 px per second; a density below 1 gives 0, and
        // every threshold becomes 0.
        int density = (int)getResources().getDisplayMetrics().density;

        minSwipeDistance = 50 * density;
        maxSwipeOffset = minSwipeDistance;
        minSwipeVelocity = 200 * density;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupStatusBar() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        Window window = getWindow();
        // Clearing translucency and drawing system bar backgrounds lets the window paint the
        // status bar itself, which setStatusBarColor needs in order to have any effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.theme));
    }

    /**
     * Subclasses call this after setting a layout that holds header_text and header_back_image; if
     * either is missing, findViewById returns null and the next call throws.
     */
    public void initViews() {
        titleView = (TextView) findViewById(R.id.header_text);
        titleView.setText(R.string.app_name);

        backButton = (ImageView) findViewById(R.id.header_back_image);
        backButton.setOnClickListener(this);
    }

    public void initData() {
    }

    /**
     * Hooks for subclasses; they do nothing by default. A tap on the back image calls
     * navigateBack.
     */
    protected void navigateBack() {

    }

    protected void onSwipeRight() {

    }

    protected void onSwipeLeft() {

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Views still get the event, but the result returned is only the gesture detector's.
        super.dispatchTouchEvent(ev);
        return gestureDetector.onTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.pt__push_right_in, R.anim.pt__push_right_out);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.header_back_image:
                navigateBack();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        initSwipeDetector();
        setupStatusBar();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setNavigationBarColor(getResources().getColor(R.color.white_bg));

        ActivityStack.getInstance().addActivity(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's home item acts like the back key, and the item is still passed to super
        // afterwards.
        if (id == android.R.id.home)
            onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.pt__push_left_in, R.anim.pt__push_left_out);
    }

    @Override
    public void startActivityForResult(Intent intent, int i) {
        super.startActivityForResult(intent, i);
        overridePendingTransition(R.anim.pt__push_left_in, R.anim.pt__push_left_out);
    }

    class SwipeListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            // A left swipe needs only enough leftward travel and horizontal speed; with 100 px and
            // 400 px/s thresholds, moving from x 300 to x 150 at 500 px/s qualifies.
            if (event1.getX() - event2.getX() > minSwipeDistance && Math.abs(velocityX) > minSwipeVelocity)
                BaseActivity.this.onSwipeLeft();
            else if (event2.getX() - event1.getX() > minSwipeDistance && Math.abs(velocityX) > minSwipeVelocity) {
                // A right swipe must also keep its vertical drift under maxSwipeOffset, so a steep
                // diagonal fling to the right calls no hook.
                if (Math.abs(event2.getY() - event1.getY()) < maxSwipeOffset)
                    BaseActivity.this.onSwipeRight();
            }

            return false;
        }
    }
}
