package com.selbeto.randtone.monitor;

import android.content.Context;

import com.selbeto.randtone.services.RandToneService;

public abstract class BaseAppMonitor implements AppMonitor{

    private RandToneService service;

    @Override
    public void attach(RandToneService service) {
        this.service = service;
    }

    /**
     * attach must come first; until then service is null and this throws.
     */
    public Context getContext() {
        return service.getApplicationContext();
    }

}
