/*
 * Launches MainActivity through its launcher intent under Robolectric, with a WebView provider
 * package installed before each test. One test checks the eight notification channels, the
 * user-agent suffix and that system bars are hidden again after the window regains focus. The
 * other drives the handoff of a tapped alert's path: the activity removes the extra from its
 * intent, evaluates SCRIPT in the web view and retries every 500 ms until the page answers "true"
 * or 60 attempts are used.
 */
package uk.co.fenneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPhoneWindow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The path is passed as an escaped string literal, and the call only runs if the page has
     * defined window.swOpenPushUrl; otherwise the expression yields false.
     */
    private static final String SCRIPT = "(function(){return typeof window.swOpenPushUrl==='function'"
            + "&&window.swOpenPushUrl(\"\\/alerts\\/42\");})()";

    @Before
    public void installWebViewProvider() {
        // A current WebView package is set before launch so code that asks for the provider finds
        // one.
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(provider);
    }

    private static ActivityController<MainActivity> launch(Intent extras) {
        Context context = RuntimeEnvironment.getApplication();
        // Starting from the launcher intent matches a home-screen launch; extras, when given, are
        // merged into it.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (extras != null) launcher.putExtras(extras);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static Intent tap(String url) {
        return new Intent(Intent.ACTION_VIEW).putExtra("fennenoPushUrl", url);
    }

    @Test
    public void launchCreatesChannelsTagsUserAgentAndHidesBars() {
        MainActivity activity = launch(null).get();
        assertNotNull(activity.getBridge().getPlugin("PushNotifications"));

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Map<String, String> names = Map.of(
                "fenneno_police", "Police alerts",
                "fenneno_ambulance", "Ambulance alerts",
                "fenneno_hazard", "Hazard and safety alerts",
                "fenneno_helicopter", "Emergency aircraft alerts",
                "fenneno_promos", "Local promotions",
                "fenneno_takeaway", "Takeaway offers",
                "fenneno_shops", "Local shop offers",
                "fenneno_admin_alert", "FenneNo administrator alerts");
        // Exactly these eight channels exist, each high importance, vibrating and with no channel
        // sound.
        assertEquals(8, manager.getNotificationChannels().size());
        names.forEach((id, name) -> {
            NotificationChannel channel = manager.getNotificationChannel(id);
            assertEquals(name, channel.getName().toString());
            assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
            assertNull(channel.getSound());
            assertTrue(channel.shouldVibrate());
        });

        WebView webView = activity.getBridge().getWebView();
        // The app tag and version are appended to the user agent.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" FenneNoApp/1.0.0+1"));

        WindowInsetsController bars = activity.getWindow().getInsetsController();
        ShadowPhoneWindow window = Shadow.extract(activity.getWindow());
        // The window no longer fits system windows, so content runs edge to edge.
        assertFalse(window.getDecorFitsSystemWindows());
        assertBarsHidden(bars);
        // The bars are shown and the default behaviour restored, so the later check proves that
        // regaining focus hides them again.
        bars.show(WindowInsets.Type.systemBars());
        bars.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
        activity.onWindowFocusChanged(true);
        assertBarsHidden(bars);
    }

    private static void assertBarsHidden(WindowInsetsController bars) {
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        // Both the status and navigation bits must be cleared in the requested visible types.
        assertEquals(0, bars.getRequestedVisibleTypes() & (WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars()));
    }

    @Test
    public void alertTapOffersItsPathToThePageUntilItIsAccepted() {
        ActivityController<MainActivity> controller = launch(tap("/alerts/42"));
        MainActivity activity = controller.get();
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        // The extra is removed from the intent once it has been read.
        assertFalse(activity.getIntent().hasExtra("fennenoPushUrl"));
        assertEquals(SCRIPT, webView.getLastEvaluatedJavascript());

        // Each answer other than "true" brings one more attempt 500 ms later, 60 in all.
        int attempts = 1;
        // Each pass answers the current callback, checks nothing new is evaluated at 499 ms, then
        // expects a new evaluation at 500 ms; the loop ends when 500 ms pass with no new callback.
        ValueCallback<String> callback = webView.getLastEvaluatedJavascriptCallback();
        while (true) {
            callback.onReceiveValue(attempts % 2 == 0 ? "null" : "false");
            idle(Duration.ofMillis(499));
            assertSame(callback, webView.getLastEvaluatedJavascriptCallback());
            idle(Duration.ofMillis(1));
            if (webView.getLastEvaluatedJavascriptCallback() == callback) break;
            callback = webView.getLastEvaluatedJavascriptCallback();
            attempts++;
        }
        // 60 attempts is the first evaluation plus 59 retries.
        assertEquals(60, attempts);

        // A tap while the app runs arrives through onNewIntent; "true" ends the retries.
        controller.newIntent(tap("/alerts/42"));
        // onNewIntent starts a fresh evaluation with its own callback.
        assertNotSame(callback, webView.getLastEvaluatedJavascriptCallback());
        assertEquals(SCRIPT, webView.getLastEvaluatedJavascript());
        assertFalse(activity.getIntent().hasExtra("fennenoPushUrl"));
        callback = webView.getLastEvaluatedJavascriptCallback();
        callback.onReceiveValue("true");
        idle(Duration.ofSeconds(5));
        // After "true" no further evaluation happens, even five seconds later.
        assertSame(callback, webView.getLastEvaluatedJavascriptCallback());

        // A path that is not in-app is ignored.
        controller.newIntent(tap("https://example.com/alerts/42"));
        idle(Duration.ofSeconds(5));
        // An absolute URL is not an in-app path, so nothing is evaluated.
        assertSame(callback, webView.getLastEvaluatedJavascriptCallback());
    }
}
