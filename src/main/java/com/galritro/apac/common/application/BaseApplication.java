/*
 * Keeps the application context in a static field so code without a Context can reach it, and
 * makes the app's single AppGps in onCreate. The CommsThread slot starts empty and holds whatever
 * a caller last set. The activity lifecycle callbacks all have empty bodies.
 */
package com.galritro.apac.common.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.galritro.apac.common.gps.AppGps;
import com.galritro.apac.common.net.CommsThread;

/**
 * Base of every app built with the library: owns the app's {@link AppGps} and its
 * {@link CommsThread}, and keeps the application context for code that has no Context of its own.
 */
public class BaseApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Null until onCreate runs, so getAppContext returns null to any code that runs before the
     * application is created.
     */
    private static Context appContext;

    private AppGps appGPS;
    private CommsThread commsThread;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before AppGps is built, so code reached from the AppGps constructor already sees
        // a context from getAppContext.
        appContext = getApplicationContext();
        appGPS = new AppGps(this);
    }

    public AppGps getAppGPS() {
        return appGPS;
    }

    /**
     * Null until setCommsThread is called, because nothing in this class creates the thread.
     */
    public CommsThread getCommsThread() {
        return commsThread;
    }

    public void setCommsThread(CommsThread commsThread) {
        this.commsThread = commsThread;
    }

    /**
     * All seven lifecycle callbacks are empty, so they react to nothing unless a subclass
     * overrides them.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
