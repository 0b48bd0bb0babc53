/*
 * Tracks whether any of the app's activities is visible by counting lifecycle callbacks in static
 * fields, and ties the alerts service to that state. Each resume starts the service while the app
 * is in the foreground, and a stop that leaves no started activity stops it. Both steps happen
 * only when fine location permission is granted, and the counts move only while an instance is
 * registered for activity lifecycle callbacks.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import kaz.aircleaner.AlertsService;

public class AlertsServiceManager implements Application.ActivityLifecycleCallbacks {

    public static boolean isAppInForeground() {
        return startedCount > stoppedCount;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        startedCount++;

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        resumedCount++;

        if(isAppInForeground() && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            activity.startService(new Intent(activity, AlertsService.class));
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        pausedCount++;

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        stoppedCount++;

        // When one activity opens another, the new one starts before the old one stops. The counts
        // go to 2 started and 1 stopped, so the service keeps running, and only the last stop
        // makes the counts equal.
        final boolean isInForeground = startedCount > stoppedCount;

        if(!isInForeground && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            activity.stopService(new Intent(activity, AlertsService.class));
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }

    private static int startedCount;
    private static int resumedCount;
    private static int pausedCount;
    private static int stoppedCount;
}
