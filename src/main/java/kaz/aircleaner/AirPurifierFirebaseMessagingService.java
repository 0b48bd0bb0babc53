/*
 * Turns incoming Firebase data messages into a notification that opens MainActivity. A
 * notification is posted only when the payload has a "message" entry and at least one of the daily
 * or high alert preferences is on. The builder setup depends on the API level, and a notification
 * channel is used on newer devices. When a new token arrives, the service that registers the token
 * is started.
 */
package kaz.aircleaner;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.ui.PreferenceUtils;

public class AirPurifierFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * The same ID serves both as the builder's channel and as the channel created on Oreo and
     * later, so they must stay equal.
     */
    public static String channelId = "com.kaz.com_AirPurifier";
    private NotificationManager notificationManager;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // Only the data payload is read. A message with no "message" key produces nothing.
        if (message.getData().size() > 0) {
            if (message.getData().get("message") != null) {
                showNotification("Air Purifier", message.getData().get("message"));
            }
        }
    }

    /**
     * Firebase hands a new token here; the instance ID service reads it and sends it on.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        startService(new Intent(this, AirpurifierMessagingInstanceIDService.class));
    }

    private void showNotification(String title, String message) {
        PreferenceManager.getDefaultSharedPreferences(this);

        // Both flags come from the same preference file. Either one being true is enough to post
        // the notification.
        boolean dailyAlerts = PreferenceUtils.getBoolean(getBaseContext(), "AppAllergenPrefName", "daily_alerts");
        boolean highAlerts = PreferenceUtils.getBoolean(getBaseContext(), "AppAllergenPrefName", "high_alerts");

        if (dailyAlerts || highAlerts) {

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

            NotificationCompat.BigTextStyle style;
            NotificationCompat.Builder builder = null;

            // API 18–20 uses the launcher icon with no accent color. API 21–23 uses the
            // transparent logo tinted with the push color. Anything newer goes to the channel
            // branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                //Jelly bean
                builder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title);

                style = new NotificationCompat.BigTextStyle();
                style.bigText(message);
                builder.setStyle(style);

                builder.setContentText(message);
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                //Lollipop to Marshmallow
                builder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.app_logo_transparent)
                        .setContentTitle(title)
                        .setColor(getResources().getColor(R.color.push_app_icon_color));

                style = new NotificationCompat.BigTextStyle();
                style.bigText(message);
                builder.setStyle(style)
                        .setContentText(message);
            } else {
                // Channel builder; the channel itself is created only on Oreo and later
                builder = new NotificationCompat.Builder(this, channelId);
                builder.setSmallIcon(R.drawable.app_logo_transparent)
                        .setContentTitle(title)
                        .setColor(getResources().getColor(R.color.push_app_icon_color))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setContentText(message);

                // Channels exist only from API 26. Creating a channel whose ID already exists does
                // not create a duplicate, so this is repeated on every message without harm.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, "Air Purifier", NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                builder.setChannelId(channelId);
            }

            System.out.println("Push sent: Title " + title + ", Message: " + message);
            builder.setContentIntent(pendingIntent);
            // The ID is fixed at 1, so each new push replaces the one before it instead of
            // stacking.
            notificationManager.notify(1, builder.build());
        }
    }
}
