/*
 * Hosts the Capacitor web app, creates the alert channels, tags the WebView user agent with the
 * app version and keeps the system bars hidden. When launched or re-launched from an alert
 * notification, it takes the in-app path from the intent and keeps offering it to the page until
 * the page's JavaScript handler accepts it.
 */
package uk.co.fenneno.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Channels are created here too, so they exist even before any alert has been received.
        FenneNoNotificationChannels.create(this);
        appendAppVersionToUserAgent();
        hideSystemBars();
        deliverPushIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the newest alert tap.
        setIntent(intent);
        deliverPushIntent(intent);
    }

    private void deliverPushIntent(Intent intent) {
        if (intent == null) return;
        String url = intent.getStringExtra("fennenoPushUrl");
        if (url == null || !url.startsWith("/")) return;
        // Removed once read, so a later delivery of the same intent does not open the path again.
        intent.removeExtra("fennenoPushUrl");
        deliverPushUrl(url, 0);
    }

    /**
     * Retries every 500 ms for up to 60 attempts, about 30 s, while the page loads; it stops early
     * once the handler returns true or if there is no WebView.
     */
    private void deliverPushUrl(String url, int attempt) {
        WebView webView = getBridge() == null ? null : getBridge().getWebView();
        if (webView == null || attempt >= 60) return;
        // JSONObject.quote escapes the path into a valid JavaScript string literal.
        webView.evaluateJavascript(
                "(function(){return typeof window.swOpenPushUrl==='function'&&window.swOpenPushUrl(" +
                        JSONObject.quote(url) +
                        ");})()",
                result -> {
                    // The result is JSON text, so only a handler that exists and returns true
                    // yields "true"; false, null or a missing function all trigger a retry.
                    if (!"true".equals(result)) {
                        mainHandler.postDelayed(() -> deliverPushUrl(url, attempt + 1), 500);
                    }
                }
        );
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The bars can come back while the window is unfocused, so they are hidden again each time
        // it regains focus.
        if (hasFocus) hideSystemBars();
    }

    private void hideSystemBars() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // A swipe shows the bars only briefly before they hide again.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    private void appendAppVersionToUserAgent() {
        // Runs after super.onCreate, when the bridge is expected to have its WebView; without one,
        // startup fails with the exception below.
        WebView webView = getBridge().getWebView();
        if (webView == null) {
            throw new IllegalStateException("FenneNo WebView is not ready.");
        }
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? packageInfo.getLongVersionCode()
                    : packageInfo.versionCode;
            // Appended to the existing user agent, e.g. versionName 1.2.0 and versionCode 14 give
            // a marker ending in /1.2.0+14.
            String marker = " FenneNoApp/" + packageInfo.versionName + "+" + versionCode;
            String baseUserAgent = webView.getSettings().getUserAgentString();
            webView.getSettings().setUserAgentString(baseUserAgent + marker);
        } catch (PackageManager.NameNotFoundException error) {
            throw new IllegalStateException("Could not read the FenneNo app version.", error);
        }
    }
}
