/*
 * Tests FenneNoMessagingService, the app's Firebase messaging entry point, and supplies the push
 * helper that AlertPlaybackServiceTest reuses. push builds a data bundle from alternating keys and
 * values, hands it to a freshly created service's onMessageReceived, and returns the next service
 * intent the application started, or null. The test checks manifest registration, forwarding to
 * the push-notifications plugin, and which data reaches AlertPlaybackService.
 */
package uk.co.fenneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FenneNoMessagingServiceTest {
    /** Delivers a data message as Firebase would and returns the service intent it started, if any. */
    static Intent push(String... pairs) {
        Bundle data = new Bundle();
        // Arguments are read as key, value, key, value.
        for (int i = 0; i < pairs.length; i += 2) data.putString(pairs[i], pairs[i + 1]);
        Robolectric.buildService(FenneNoMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Taking the intent removes it from the shadow's queue of started services.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void flaggedPushStartsAlertPlaybackAndOthersStartNothing() {
        // Firebase hands pushes to the service that the manifest registers for MESSAGING_EVENT.
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage("uk.co.fenneno.app");
        // The manifest must route MESSAGING_EVENT to this service for Firebase to deliver
        // anything.
        assertEquals(FenneNoMessagingService.class.getName(), packages.resolveService(event, 0).serviceInfo.name);
        // With no bridge set, the plugin must still record the message as lastMessage.
        PushNotificationsPlugin.staticBridge = null;
        Intent started = push("fennenoAlert", "1", "category", "police", "title", "Road closed",
                "speechText", "Road closed", "speechEnabled", "1", "campaign", "spring");

        assertEquals("Road closed", PushNotificationsPlugin.lastMessage.getData().get("title"));
        assertEquals(AlertPlaybackService.class.getName(), started.getComponent().getClassName());
        assertEquals("uk.co.fenneno.app.PLAY_ALERT", started.getAction());
        // The started service must be declared with the media-playback foreground type.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
                packages.resolveService(started, 0).serviceInfo.getForegroundServiceType());
        // Only these four keys are copied; the fennenoAlert flag and unrelated data such as
        // campaign are dropped.
        assertEquals(Set.of("category", "title", "speechText", "speechEnabled"), started.getExtras().keySet());
        assertEquals("police", started.getStringExtra("category"));
        assertEquals("Road closed", started.getStringExtra("speechText"));
        // speechEnabled "1" becomes Boolean TRUE, and an absent value becomes FALSE.
        assertSame(Boolean.TRUE, started.getExtras().get("speechEnabled"));

        assertEquals(Boolean.FALSE, push("fennenoAlert", "1").getExtras().get("speechEnabled"));
        // A flag of "0", or no flag at all, starts no service.
        assertNull(push("fennenoAlert", "0", "title", "Road closed"));
        assertNull(push("title", "Road closed"));
    }
}
