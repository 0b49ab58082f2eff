/*
 * Drives AlertPlaybackService under Robolectric by delivering data pushes through
 * FenneNoMessagingServiceTest.push and starting the service with the intent that push returns. The
 * shared setup makes every shadow media player report a one-second length with no preparation
 * delay, and records each player as it is created, so tests can read its source, volume and state
 * by creation order. Looper idling moves playback and speech along, while advancing the system
 * clock tests only the wake lock's timeout. The tests cover the foreground notification, clamping
 * and fallback of pushed values, which sound sources may play, the max-seconds cutoff, and
 * replacement of a running alert by a newer one.
 */
package uk.co.fenneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.fenneno.app.FenneNoMessagingServiceTest.push;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlertPlaybackServiceTest {
    /**
     * An https address, which the tests rely on as a remote sound the service is allowed to play.
     */
    private static final String SOUND = "https://sounds.example/siren.mp3";
    /**
     * JUnit makes a new test instance per test, so this list starts empty each time; within a
     * test, index 0 is the first alert's player and index 1 the second's.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void recordPlayers() {
        // Every sound takes a second to play once prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        // The listener fires for every MediaPlayer the service constructs, including ones it never
        // starts.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private static ServiceController<AlertPlaybackService> start(Intent intent) {
        // Flags 0 and start id 1; the replacement test sends its second alert with start id 2 on
        // the same controller.
        return Robolectric.buildService(AlertPlaybackService.class, intent).create().startCommand(0, 1);
    }

    private static void idle(long millis) {
        // idle(0) runs only tasks that are already due, which is how the tests let posted steps
        // such as preparation completion run without moving time on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Notification notification, String key) {
        // Throws if the extra is missing, so a wrong key fails the test instead of comparing null.
        return notification.extras.getCharSequence(key).toString();
    }

    private static boolean finished(ServiceController<AlertPlaybackService> controller) {
        ShadowService service = shadowOf(controller.get());
        // Both conditions are needed: a service that dropped its foreground notification but kept
        // running does not count as finished.
        return service.isForegroundStopped() && service.isStoppedBySelf();
    }

    /** Speech parameters that TextToSpeech keeps for its engine; rate and pitch are stored times 100. */
    private static int engineParameter(TextToSpeech speech, String key) {
        // Bundle.getInt gives 0 for a missing key, so an unset parameter would fail the equality
        // checks rather than pass.
        Bundle parameters = ReflectionHelpers.getField(speech, "mParams");
        return parameters.getInt(key);
    }

    @Test
    public void pushedAlertPostsPlaysSoundThenSpeaksAndFinishes() {
        // soundResource and soundUrl are both given; the player's source below shows the business_
        // resource is chosen over the URL.
        ServiceController<AlertPlaybackService> controller = start(push("fennenoAlert", "1",
                "category", "takeaway", "title", "Two for one", "body", "Pizzas until nine", "url", "/offers/7",
                "soundResource", "business_takeaway", "soundUrl", SOUND,
                "speechEnabled", "1", "speechText", "Two for one tonight", "pushAlertVolume", "0.5"));
        ShadowService service = shadowOf(controller.get());

        Notification notification = service.getLastForegroundNotification();
        // Category takeaway selects the takeaway channel.
        assertEquals(FenneNoNotificationChannels.TAKEAWAY, notification.getChannelId());
        assertEquals("Two for one", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Pizzas until nine", text(notification, Notification.EXTRA_TEXT));
        // The notification's tap opens MainActivity with ACTION_VIEW and the path in the
        // fennenoPushUrl extra that MainActivityTest reads.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("/offers/7", tap.getStringExtra("fennenoPushUrl"));
        // The wake lock is taken as the alert starts and must stay held until the service
        // finishes.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        assertEquals(1, players.size());
        ShadowMediaPlayer player = players.get(0);
        // Raw resources play through an android.resource URI built from the package name and the
        // resource id.
        assertEquals(Uri.parse("android.resource://uk.co.fenneno.app/" + R.raw.business_takeaway), player.getSourceUri());
        // No soundVolume is pushed, so the sound uses the default 0.6; pushAlertVolume 0.5 drives
        // the speech volume instead, as checked below.
        assertEquals(0.6f, player.getLeftVolume(), 0f);
        idle(0);
        assertEquals(State.STARTED, player.getState());
        // Speech waits for the sound: no engine exists while the player is still running.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        // After the one-second sound completes the service creates the speech engine; the shadow
        // never initialises it, so the test calls onInit itself.
        idle(1000);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech speech = shadowOf(engine);
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Two for one tonight", speech.getLastSpokenText());
        assertEquals(0.5f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);
        // 100 is a rate of 1.0, the value used when no speechRate is pushed.
        assertEquals(100, engineParameter(engine, TextToSpeech.Engine.KEY_PARAM_RATE));
        assertFalse(finished(controller));

        // Finishing needs one more already-due step after speaking, which idle(0) runs.
        idle(0);
        assertTrue(finished(controller));
        // The notification is left showing after foreground ends, while player, speech engine and
        // wake lock are all released.
        assertFalse(service.getNotificationShouldRemoved());
        assertEquals(State.END, player.getState());
        assertTrue(speech.isShutdown());
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void categoriesMapToChannels() {
        // police_helicopter gives HELICOPTER rather than POLICE, and Police_Dogs shows case is
        // ignored; flood and null both end in HAZARD.
        assertEquals(FenneNoNotificationChannels.HELICOPTER, FenneNoNotificationChannels.forCategory("police_helicopter"));
        assertEquals(FenneNoNotificationChannels.POLICE, FenneNoNotificationChannels.forCategory("Police_Dogs"));
        assertEquals(FenneNoNotificationChannels.AMBULANCE, FenneNoNotificationChannels.forCategory("air_ambulance"));
        assertEquals(FenneNoNotificationChannels.SHOPS, FenneNoNotificationChannels.forCategory("shop_retail"));
        assertEquals(FenneNoNotificationChannels.PROMOS, FenneNoNotificationChannels.forCategory("promo"));
        assertEquals(FenneNoNotificationChannels.ADMIN_ALERT, FenneNoNotificationChannels.forCategory("admin_alert"));
        assertEquals(FenneNoNotificationChannels.HAZARD, FenneNoNotificationChannels.forCategory("flood"));
        assertEquals(FenneNoNotificationChannels.HAZARD, FenneNoNotificationChannels.forCategory(null));
    }

    @Test
    public void valuesAreClampedAndBadOnesFallBack() {
        // No title and a 600-character body show the default title and the 500-character cap; 1.5,
        // -0.2, 3 and NaN test the upper bound, lower bound and bad-number paths.
        ServiceController<AlertPlaybackService> controller = start(push("fennenoAlert", "1",
                "body", "b".repeat(600), "soundUrl", SOUND, "soundVolume", "1.5", "speechEnabled", "1",
                "speechText", "Hello", "pushAlertVolume", "-0.2", "speechRate", "3", "speechPitch", "NaN",
                "pushMaxSeconds", "90"));
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("FenneNo alert", text(notification, Notification.EXTRA_TITLE));
        assertEquals("b".repeat(500), text(notification, Notification.EXTRA_TEXT));
        // soundVolume 1.5 is cut to 1.0.
        assertEquals(1f, players.get(0).getLeftVolume(), 0f);
        idle(1000);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // pushAlertVolume -0.2 is raised to 0.
        assertEquals(0f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);
        // Rate 3 is capped at 1.3 (130) and pitch NaN falls back to 1.0 (100).
        assertEquals(130, engineParameter(engine, TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(100, engineParameter(engine, TextToSpeech.Engine.KEY_PARAM_PITCH));
        // 90 s is cut to 60, so the wake lock runs out at 70 s.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        ShadowSystemClock.advanceBy(Duration.ofMillis(69_000));
        assertTrue(wakeLock.isHeld());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertFalse(wakeLock.isHeld());

        // Each value here is either unparsable or out of range the other way: loud and soon are
        // not numbers, 0.2 is below the rate floor and 9 above the pitch cap.
        controller = start(push("fennenoAlert", "1", "soundUrl", SOUND, "soundVolume", "loud",
                "speechEnabled", "1", "speechText", "Hello", "speechRate", "0.2", "speechPitch", "9",
                "pushMaxSeconds", "soon"));
        // The unparsable loud falls back to the same 0.6 default as an absent soundVolume.
        assertEquals(0.6f, players.get(1).getLeftVolume(), 0f);
        idle(1000);
        engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // With no pushAlertVolume the speech volume defaults to 0.8.
        assertEquals(0.8f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);
        // Rate 0.2 is raised to 0.7 (70) and pitch 9 capped at 2.0 (200).
        assertEquals(70, engineParameter(engine, TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(200, engineParameter(engine, TextToSpeech.Engine.KEY_PARAM_PITCH));
        wakeLock = ShadowPowerManager.getLatestWakeLock();
        // soon falls back to 15 seconds, and 15 + 10 gives the 25,000 ms timeout: held at 24,000
        // ms, released one millisecond later.
        ShadowSystemClock.advanceBy(Duration.ofMillis(24_000));
        assertTrue(wakeLock.isHeld());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void onlyHttpsUrlsAndBusinessResourcesPlay() {
        // A plain http URL is refused, so no player is made and, with nothing else to do, the
        // service finishes at once.
        ServiceController<AlertPlaybackService> controller = start(push("fennenoAlert", "1",
                "soundUrl", "http://sounds.example/siren.mp3"));
        assertTrue(players.isEmpty());
        assertTrue(finished(controller));

        // takeaway lacks the business_ prefix, so it is ignored and the https URL plays as a data
        // source instead.
        start(push("fennenoAlert", "1", "soundResource", "takeaway", "soundUrl", SOUND));
        assertEquals(DataSource.toDataSource(SOUND), players.get(0).getDataSource());

        // A business_ name with no raw sound goes straight to speech, without trying the URL.
        start(push("fennenoAlert", "1", "soundResource", "business_unknown", "soundUrl", SOUND,
                "speechEnabled", "1", "speechText", "Hello"));
        // Still only the player from the previous alert; no new one was made for this push.
        assertEquals(1, players.size());
        // Speech starts straight away, with no sound to wait for.
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Hello", speech.getLastSpokenText());
    }

    @Test
    public void alertEndsAtMaxSecondsWhateverIsPlaying() {
        // A two-minute sound ensures the limit, not the end of the sound, stops the alert.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(120_000, 0));
        ServiceController<AlertPlaybackService> controller = start(push("fennenoAlert", "1",
                "soundUrl", SOUND, "pushMaxSeconds", "5"));
        // At 4,999 ms the sound is still playing; at 5,000 ms the limit stops the service and
        // releases the player.
        idle(4999);
        assertEquals(State.STARTED, players.get(0).getState());
        assertFalse(finished(controller));
        idle(1);
        assertTrue(finished(controller));
        assertEquals(State.END, players.get(0).getState());
    }

    @Test
    public void newAlertReplacesThePlayingOne() {
        // Both sounds run two minutes, so only the time limits can end either alert.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(120_000, 0));
        ServiceController<AlertPlaybackService> controller = start(push("fennenoAlert", "1",
                "title", "First", "soundUrl", SOUND, "pushMaxSeconds", "2"));
        idle(1000);
        // The second alert arrives one second into the first alert's two-second limit, on the same
        // service instance.
        controller.withIntent(push("fennenoAlert", "1", "title", "Second",
                "soundResource", "business_shops", "pushMaxSeconds", "10")).startCommand(0, 2);
        // The first player is released as soon as the new command is handled, before any time
        // passes.
        assertEquals(State.END, players.get(0).getState());
        assertEquals("Second", text(shadowOf(controller.get()).getLastForegroundNotification(), Notification.EXTRA_TITLE));
        // The first alert's two-second limit no longer applies.
        idle(9999);
        // 1,000 + 9,999 ms is well past the first limit, yet playback continues because the ten
        // seconds count from the second alert.
        assertEquals(State.STARTED, players.get(1).getState());
        assertFalse(finished(controller));
        idle(1);
        assertTrue(finished(controller));
    }
}
