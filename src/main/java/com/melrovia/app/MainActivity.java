/*
 * Hosts the Capacitor web app, registering the app's native plugins before the bridge is created.
 * It turns on cookies, third-party ones included, for the WebView and raises the WebView
 * renderer's priority. A static flag set through setRealtimeRecordingActive decides whether
 * onPause and onStop resume the WebView and its timers right away, so web code keeps running while
 * the activity is in the background.
 */
package com.melrovia.app;

import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * Static and volatile so callers outside this activity can set it; onDestroy clears it.
     */
    private static volatile boolean realtimeRecordingActive = false;

    static void setRealtimeRecordingActive(boolean active) {
        realtimeRecordingActive = active;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the bridge with them.
        registerPlugin(MelroViaTtsPlugin.class);
        registerPlugin(MelroviaKeepAwakePlugin.class);
        registerPlugin(SystemAudioCapturePlugin.class);
        registerPlugin(FloatingSubtitlePlugin.class);
        registerPlugin(OfflineSpeechPlugin.class);
        registerPlugin(OfflineTranslationPlugin.class);
        registerPlugin(OfflineStoragePlugin.class);
        super.onCreate(savedInstanceState);
        // A failure here leaves the default cookie settings in place.
        try {
            final WebView webView = getBridge().getWebView();
            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        } catch (Exception ignored) {
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // false keeps the important priority even while the WebView is not visible.
            getBridge().getWebView().setRendererPriorityPolicy(
                WebView.RENDERER_PRIORITY_IMPORTANT,
                false
            );
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs after super, so it undoes any pausing done during the activity's own pause
        // handling.
        resumeWebViewForRealtime();
    }

    @Override
    public void onStop() {
        super.onStop();
        resumeWebViewForRealtime();
    }

    @Override
    public void onDestroy() {
        realtimeRecordingActive = false;
        super.onDestroy();
    }

    // Keeps the WebView running in the background while realtime recording is active
    private void resumeWebViewForRealtime() {
        if (!realtimeRecordingActive) return;
        try {
            // A null bridge or WebView means there is nothing to resume.
            final WebView webView = getBridge() == null ? null : getBridge().getWebView();
            if (webView == null) return;
            webView.onResume();
            webView.resumeTimers();
        } catch (Exception ignored) {
        }
    }
}
