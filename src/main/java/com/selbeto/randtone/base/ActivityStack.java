/*
 * Keeps one process-wide stack of weak references to activities, made lazily by getInstance;
 * addActivity pushes onto it, so the newest screen is on top.
 */
package com.selbeto.randtone.base;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Stack;

/**
 * The screens of the app in the order they were created. Entries are weak, so a finished screen
 * is not kept alive by the stack.
 */
public class ActivityStack {
    private static ActivityStack instance;
    private final Stack<WeakReference<Activity>> activities = new Stack<WeakReference<Activity>>();

    /**
     * Synchronized so that two threads calling it first at once cannot create two stacks.
     */
    public static synchronized ActivityStack getInstance() {
        if (instance == null)
            instance = new ActivityStack();

        return instance;
    }

    public void addActivity(Activity activity) {
        activities.push(new WeakReference<Activity>(activity));
    }
}
