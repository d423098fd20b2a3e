/*
 * Contract for monitors that attach to RandToneService, name their packages, handle accessibility
 * events and are released.
 */
package com.selbeto.randtone.monitor;

import android.view.accessibility.AccessibilityEvent;

import com.selbeto.randtone.services.RandToneService;

import java.util.List;

public interface AppMonitor {
    void attach(RandToneService service);

    String getName();

    List<String> getPackageNames();

    void handleEvent(AccessibilityEvent event);

    void release();
}
