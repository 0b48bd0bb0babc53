/*
 * Registers an AlertsServiceManager with the application at startup, so it receives lifecycle
 * callbacks for every activity.
 */
package kaz.aircleaner;

import android.app.Application;

import app.ui.AlertsServiceManager;

public class AipPurifierApp extends Application {

    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new AlertsServiceManager());
    }
}
