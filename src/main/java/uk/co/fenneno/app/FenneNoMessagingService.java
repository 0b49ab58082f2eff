/*
 * Extends the Capacitor Firebase messaging service: the base handling runs first, then only
 * messages flagged with fennenoAlert "1" have their data copied into an intent that starts
 * AlertPlaybackService in the foreground.
 */
package uk.co.fenneno.app;

import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FenneNoMessagingService extends MessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        if (!"1".equals(data.get("fennenoAlert"))) {
            return;
        }

        Intent serviceIntent = new Intent(this, AlertPlaybackService.class);
        serviceIntent.setAction("uk.co.fenneno.app.PLAY_ALERT");
        // Only these keys are copied and absent ones are left off, so the service applies its own
        // fallbacks for them.
        for (String key : new String[] {
            "category",
            "title",
            "body",
            "url",
            "soundUrl",
            "soundResource",
            "soundVolume",
            "speechText",
            "pushAlertVolume",
            "pushMaxSeconds",
            "speechRate",
            "speechPitch"
        }) {
            String value = data.get(key);
            if (value != null) {
                serviceIntent.putExtra(key, value);
            }
        }
        // Stored as a boolean because the service reads it with getBooleanExtra; all other values
        // stay strings that the service parses and clamps.
        serviceIntent.putExtra("speechEnabled", "1".equals(data.get("speechEnabled")));
        // Requires the service to call startForeground promptly, which AlertPlaybackService does
        // at the start of onStartCommand.
        ContextCompat.startForegroundService(this, serviceIntent);
    }
}
