/*
 * Stores the Application instance when the process starts, so static code that has no Context can
 * read resources through getInstance.
 */
package com.lorrabex.scan;

import android.app.Application;

/** Keeps the application so that singletons without a caller's context can read the app's settings. */
public class App extends Application {
    private static App sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static App getInstance() {
        return sInstance;
    }
}
