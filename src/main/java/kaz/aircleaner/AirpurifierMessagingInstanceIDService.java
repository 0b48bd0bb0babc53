/*
 * A started service that fetches the current Firebase instance token and then posts a local
 * "sendRegistrationMessage" broadcast within the app. Each start request runs the refresh once and
 * then stops the service for that request.
 */
package kaz.aircleaner;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AirpurifierMessagingInstanceIDService extends FirebaseInstanceIdService {

    /**
     * Started by AirPurifierFirebaseMessagingService.onNewToken for each new token.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The refresh runs on every start request, not only when Firebase calls onTokenRefresh
        // itself.
        onTokenRefresh();
        // stopSelf with the start ID stops the service only if no newer start request has arrived
        // since. START_NOT_STICKY means a killed service is not restarted.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        String pushId = FirebaseInstanceId.getInstance().getToken();
        System.out.println("Push id refreshed");
        sendRegistrationToServer(pushId);
    }

    private void sendRegistrationToServer(String token) {

        // The broadcast intent carries only its action string, and it is delivered through
        // LocalBroadcastManager to receivers inside this process.
        Intent intent = new Intent("sendRegistrationMessage");

        LocalBroadcastManager.getInstance(this.getBaseContext()).sendBroadcast(intent);
    }
}
