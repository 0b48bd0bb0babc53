/*
 * Feeds data and token messages to AirPurifierFirebaseMessagingService through handleIntent, the
 * entry point Firebase uses, then checks the shadow NotificationManager and a local broadcast.
 * Whether a data push becomes a notification depends on two booleans under AppAllergenPrefName,
 * daily_alerts and high_alerts; with both unset, nothing is posted. The token test also acts as
 * the Android host, because Robolectric only records started services without running them.
 */
package kaz.aircleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.ui.PreferenceUtils;

/** Data pushes become notifications while alerts are on; a token refresh is broadcast. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Delivers a data message the way Firebase hands it to the app's messaging service. */
    private void push(String message) {
        // The RECEIVE action carrying the text in the message extra shapes a data message; each
        // push is handled by a freshly created service instance.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("message", message);
        Robolectric.buildService(AirPurifierFirebaseMessagingService.class).create().get().handleIntent(intent);
    }

    private List<Notification> notifications() {
        // Lists every notification the shadow manager has received in this test.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void dataPushShowsNotificationWhileDailyAlertsAreOn() {
        PreferenceUtils.setBoolean(context, "AppAllergenPrefName", "daily_alerts", true);

        push("High pollen today");

        // One notification, whose content text is the pushed message itself.
        assertEquals(1, notifications().size());
        assertEquals("High pollen today", shadowOf(notifications().get(0)).getContentText());
    }

    @Test
    public void tokenRefreshSendsRegistrationBroadcast() {
        final List<Intent> received = new ArrayList<>();
        // The registration broadcast is local, so it is watched through LocalBroadcastManager
        // rather than the application.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("sendRegistrationMessage"));

        // Android creates the app's Firebase init provider at process start; Robolectric on first use
        context.getContentResolver().acquireContentProviderClient("kaz.aircleaner.firebaseinitprovider").close();
        // The NEW_TOKEN action with the token extra is how a refreshed token reaches the service.
        Robolectric.buildService(AirPurifierFirebaseMessagingService.class).create().get()
                .handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "new-token"));
        // As the host: create each service the app started
        Intent started;
        // Drains the started-service queue. Every service started must be the instance-ID service,
        // which is then created and sent a start command so its work runs.
        while ((started = shadowOf((Application) context).getNextStartedService()) != null) {
            assertEquals(AirpurifierMessagingInstanceIDService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildService(AirpurifierMessagingInstanceIDService.class, started).create().startCommand(0, 1);
        }
        // LocalBroadcastManager delivers through the main looper, so it is flushed before the
        // count is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
    }

    // Rule the job rests on: the alert preferences gate every push

    @Test
    public void pushIsDroppedWithBothAlertsOffAndShownForHighAlertsAlone() {
        // Robolectric starts each test with empty preferences, so both alerts are off here.
        push("Tree pollen very high");
        assertEquals(0, notifications().size());

        // high_alerts alone is enough; daily_alerts stays unset.
        PreferenceUtils.setBoolean(context, "AppAllergenPrefName", "high_alerts", true);
        push("Tree pollen very high");

        assertEquals(1, notifications().size());
    }
}
