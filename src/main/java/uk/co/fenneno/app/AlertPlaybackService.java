/*
 * Plays one incoming alert at a time as a foreground service. Each start command cancels whatever
 * is still playing, reads and clamps its extras, and posts a notification. It then plays a bundled
 * raw sound or an https sound, followed by optional text-to-speech. Every path ends in
 * finishPlayback, which a timer also calls after maxSeconds, and the finished flag turns any later
 * callback into a no-op. The mutable fields are shared between onStartCommand and the player,
 * engine and timer callbacks, which all run on the main looper.
 */
package uk.co.fenneno.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.util.Locale;
import java.util.UUID;

public class AlertPlaybackService extends Service {
    /**
     * Also used as the PendingIntent request code, so each new alert replaces the same
     * notification and its tap intent instead of adding another.
     */
    private static final int NOTIFICATION_ID = 73102;

    /**
     * Holds the maxSeconds timeout and the finish posts from speech callbacks;
     * removeCallbacksAndMessages(null) drops both at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private TextToSpeech textToSpeech;
    private PowerManager.WakeLock wakeLock;
    /**
     * Set once finishPlayback has run for the current command; listeners of a torn-down player or
     * speech engine check it and return.
     */
    private boolean finished;
    /**
     * True only when the extra asked for speech and the text is non-empty; speakOrFinish clears it
     * before creating the engine, so speech is started at most once per alert.
     */
    private boolean speechEnabled;
    private String speechText = "";
    private float speechVolume = 0.8f;
    private float speechRate = 1f;
    private float speechPitch = 1f;
    private int maxSeconds = 15;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dropping the previous alert's timeout before reusing the service stops an old timer from
        // cutting the new alert short; a new command replaces the current alert rather than
        // queuing behind it.
        handler.removeCallbacksAndMessages(null);
        stopPlayback(false);
        // Reset after stopPlayback so the new player and speech callbacks are not ignored.
        finished = false;
        // The channel chosen in buildNotification must exist before startForeground posts to it.
        FenneNoNotificationChannels.create(this);

        String category = bounded(intent == null ? null : intent.getStringExtra("category"), 40);
        String title = bounded(intent == null ? null : intent.getStringExtra("title"), 100);
        String body = bounded(intent == null ? null : intent.getStringExtra("body"), 500);
        String url = bounded(intent == null ? null : intent.getStringExtra("url"), 500);
        String soundUrl = bounded(intent == null ? null : intent.getStringExtra("soundUrl"), 1000);
        String soundResource = bounded(intent == null ? null : intent.getStringExtra("soundResource"), 40);
        // Missing or unparsable text falls back to 0.6; "1.5" becomes 1.0 and "-0.2" becomes 0.0.
        float effectVolume = boundedVolume(intent == null ? null : intent.getStringExtra("soundVolume"), 0.6f);
        speechText = bounded(intent == null ? null : intent.getStringExtra("speechText"), 2000);
        speechEnabled = intent != null && intent.getBooleanExtra("speechEnabled", false) && !TextUtils.isEmpty(speechText);
        speechVolume = boundedVolume(intent == null ? null : intent.getStringExtra("pushAlertVolume"), 0.8f);
        // Rate is clamped to 0.7–1.3 and pitch to 0.5–2.0, so "3" gives a rate of 1.3; NaN,
        // infinite or missing values use 1.
        speechRate = boundedRate(intent == null ? null : intent.getStringExtra("speechRate"), 1f, 0.7f, 1.3f);
        speechPitch = boundedRate(intent == null ? null : intent.getStringExtra("speechPitch"), 1f, 0.5f, 2f);
        maxSeconds = boundedSeconds(intent == null ? null : intent.getStringExtra("pushMaxSeconds"), 15);

        // A service started through startForegroundService must enter the foreground promptly, so
        // this happens before any playback is set up.
        startForeground(NOTIFICATION_ID, buildNotification(category, title, body, url));
        // The lock times out ten seconds after the playback cap, e.g. 25 s for the default 15, so
        // it is released even if finishPlayback never runs.
        acquireWakeLock(maxSeconds + 10);
        // Hard limit: with maxSeconds 15, finishPlayback runs at 15000 ms whatever state the sound
        // or speech is in.
        handler.postDelayed(this::finishPlayback, maxSeconds * 1000L);

        // A resource takes priority over a URL when both are present; it must be named with the
        // business_ prefix, and a URL must be https. With neither, the alert goes straight to
        // speech or finishes.
        if (!TextUtils.isEmpty(soundResource) && soundResource.startsWith("business_")) {
            playResource(soundResource, effectVolume);
        } else if (!TextUtils.isEmpty(soundUrl) && soundUrl.startsWith("https://")) {
            playSound(soundUrl, effectVolume);
        } else {
            speakOrFinish();
        }

        // Not restarted after being killed, so onStartCommand never has to rebuild an alert it no
        // longer has extras for.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds the tap intent that reopens the app, carrying an in-app path that MainActivity hands
     * to the web page.
     */
    private Notification buildNotification(String category, String title, String body, String url) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null) {
            intent = new Intent(this, MainActivity.class);
        }
        intent.setAction(Intent.ACTION_VIEW);
        // Only relative paths starting with "/" are forwarded, the same prefix MainActivity checks
        // before using the extra.
        if (!TextUtils.isEmpty(url) && url.startsWith("/")) {
            intent.putExtra("fennenoPushUrl", url);
        }
        // FLAG_UPDATE_CURRENT with the fixed request code swaps in the latest path when an earlier
        // alert's pending intent still exists.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                NOTIFICATION_ID,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // The channel comes from the category string; an empty title falls back to a fixed
        // default.
        return new NotificationCompat.Builder(this, FenneNoNotificationChannels.forCategory(category))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(TextUtils.isEmpty(title) ? "FenneNo alert" : title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .build();
    }

    /**
     * Prepares asynchronously and starts on prepare; completion, a player error or an exception
     * during setup all lead to speakOrFinish, so speech follows whether or not the sound played.
     */
    private void playSound(String soundUrl, float volume) {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
            );
            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.setDataSource(soundUrl);
            mediaPlayer.setOnCompletionListener(player -> speakOrFinish());
            // Returning true marks the error handled, so the completion listener is not also
            // called for the same failure.
            mediaPlayer.setOnErrorListener((player, what, extra) -> {
                speakOrFinish();
                return true;
            });
            mediaPlayer.setOnPreparedListener(player -> player.start());
            mediaPlayer.prepareAsync();
        } catch (Exception error) {
            speakOrFinish();
        }
    }

    private void playResource(String resourceName, float volume) {
        // getIdentifier returns 0 when no raw resource has that name, which skips the sound and
        // moves on to speech.
        int resourceId = getResources().getIdentifier(resourceName, "raw", getPackageName());
        if (resourceId == 0) {
            speakOrFinish();
            return;
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
            );
            mediaPlayer.setVolume(volume, volume);
            // The android.resource URI uses the numeric id found above, not the name.
            mediaPlayer.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + resourceId));
            mediaPlayer.setOnCompletionListener(player -> speakOrFinish());
            mediaPlayer.setOnErrorListener((player, what, extra) -> {
                speakOrFinish();
                return true;
            });
            mediaPlayer.setOnPreparedListener(player -> player.start());
            mediaPlayer.prepareAsync();
        } catch (Exception error) {
            speakOrFinish();
        }
    }

    /**
     * Reached after the sound ends or fails; returns at once if the alert is already finished.
     */
    private void speakOrFinish() {
        if (finished) return;
        if (!speechEnabled) {
            finishPlayback();
            return;
        }
        speechEnabled = false;
        // Engine initialisation is asynchronous, so the status callback checks finished again in
        // case the timeout or a new command arrived meanwhile.
        textToSpeech = new TextToSpeech(this, status -> {
            if (finished) return;
            if (status != TextToSpeech.SUCCESS) {
                finishPlayback();
                return;
            }
            textToSpeech.setLanguage(Locale.getDefault());
            textToSpeech.setSpeechRate(speechRate);
            textToSpeech.setPitch(speechPitch);
            textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {}

                @Override
                public void onDone(String utteranceId) {
                    // Progress callbacks do not arrive on the main thread; posting to the handler
                    // keeps finishPlayback and the shared fields on the main looper.
                    handler.post(AlertPlaybackService.this::finishPlayback);
                }

                @Override
                public void onError(String utteranceId) {
                    handler.post(AlertPlaybackService.this::finishPlayback);
                }
            });
            Bundle params = new Bundle();
            // The volume parameter is in the 0–1 range that boundedVolume already enforces.
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, speechVolume);
            // QUEUE_FLUSH drops anything still queued, and the utterance id is what the progress
            // listener's onDone and onError are reported against.
            textToSpeech.speak(speechText, TextToSpeech.QUEUE_FLUSH, params, UUID.randomUUID().toString());
        });
    }

    private void acquireWakeLock(int seconds) {
        PowerManager powerManager = getSystemService(PowerManager.class);
        if (powerManager == null) return;
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FenneNo:AlertPlayback");
        // Timed acquire: the system releases the lock itself after the given seconds even if
        // stopPlayback is never reached.
        wakeLock.acquire(seconds * 1000L);
    }

    /**
     * Idempotent; whichever comes first among timeout, sound end, speech end or error stops the
     * service, and later calls return at once.
     */
    private void finishPlayback() {
        if (finished) return;
        finished = true;
        // Passing true also removes the pending timeout and any queued finish posts.
        stopPlayback(true);
        // Leave the notification in place after the service stops.
        stopForeground(STOP_FOREGROUND_DETACH);
        // Stops only this service; the notification detached above stays visible until tapped or
        // dismissed.
        stopSelf();
    }

    /**
     * Releases player, speech engine and wake lock; callers that already cleared the handler pass
     * false.
     */
    private void stopPlayback(boolean clearHandler) {
        if (clearHandler) {
            handler.removeCallbacksAndMessages(null);
        }
        if (mediaPlayer != null) {
            try {
                // stop throws IllegalStateException on a player that has not been prepared yet; it
                // is ignored so release still runs.
                mediaPlayer.stop();
            } catch (IllegalStateException ignored) {
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // Cleared even when the lock had already timed out and was no longer held.
        wakeLock = null;
    }

    /**
     * Null becomes ""; longer input is cut to its first maximumLength characters, e.g. a
     * 600-character body keeps 500.
     */
    private static String bounded(String value, int maximumLength) {
        if (value == null) return "";
        return value.length() > maximumLength ? value.substring(0, maximumLength) : value;
    }

    private static float boundedVolume(String value, float fallback) {
        try {
            return Math.max(0f, Math.min(1f, Float.parseFloat(value)));
        } catch (Exception error) {
            return fallback;
        }
    }

    /**
     * NaN and infinities are rejected before clamping.
     */
    private static float boundedRate(String value, float fallback, float minimum, float maximum) {
        try {
            float parsed = Float.parseFloat(value);
            if (Float.isNaN(parsed) || Float.isInfinite(parsed)) return fallback;
            return Math.max(minimum, Math.min(maximum, parsed));
        } catch (Exception error) {
            return fallback;
        }
    }

    /**
     * Clamped to 1–60 seconds, so "90" gives 60 and "0" gives 1; a missing or non-integer value
     * gives the fallback.
     */
    private static int boundedSeconds(String value, int fallback) {
        try {
            int parsed = Integer.parseInt(value);
            return Math.max(1, Math.min(60, parsed));
        } catch (Exception error) {
            return fallback;
        }
    }

    @Override
    public void onDestroy() {
        // Tears down playback when the system destroys the service without finishPlayback having
        // run.
        handler.removeCallbacksAndMessages(null);
        stopPlayback(false);
        super.onDestroy();
    }
}
