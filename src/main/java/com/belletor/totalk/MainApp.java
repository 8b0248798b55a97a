/*
 * Keeps the application instance, the application context and the display's pixel size and density
 * in static fields, so code without its own Context can read them. The constructor stores the
 * instance, and onCreate stores it again along with the context and the metrics. Until onCreate
 * runs, appContext is null and the three metrics are zero.
 */
package com.belletor.totalk;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;

public class MainApp extends Application {

    public static Context appContext;

    public static int screenWidth;
    public static int screenHeight;

    public static float screenDensity;

    private static MainApp instance;

    public static Context getAppContext() {
        // Returns null only when no MainApp has been constructed yet.
        return instance != null ? instance.getApplicationContext() : null;
    }

    public MainApp() {
        instance = this;
    }

    private void initScreenMetrics() {
        // The metrics are read once at startup; nothing here updates them later, for example after
        // a rotation.
        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        MainApp.screenWidth = displayMetrics.widthPixels;
        MainApp.screenHeight = displayMetrics.heightPixels;
        MainApp.screenDensity = displayMetrics.density;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        instance = this;

        initScreenMetrics();

    }

}
