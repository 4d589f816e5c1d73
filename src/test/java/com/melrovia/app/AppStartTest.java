/*
 * Checks app start-up and the keep-awake plugin: one call to each of seven plugins must succeed
 * with cookies enabled. Turning keep-awake on and off must start and stop a foreground service,
 * the screen flag and the wake and Wi-Fi locks, and must change how the WebView is resumed across
 * a stop.
 */
package com.melrovia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiManager;
import android.view.WindowManager;
import android.webkit.CookieManager;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;

public class AppStartTest extends AppTest {
    public AppStartTest() {
        super("MelroviaKeepAwake");
    }

    @Test
    public void startsBridgeWithAllPluginsAnsweringAndCookiesOn() throws Exception {
        // Each entry is plugin.method, split on the dot and called with no options.
        for (String call : new String[] {"MelroViaTts.stop", "MelroviaKeepAwake.setKeepAwake", "SystemAudioCapture.isSupported",
            "FloatingSubtitle.hasPermission", "OfflineSpeech.isSupported", "OfflineTranslation.isSupported", "OfflineStorage.getLocalUsage"}) {
            String[] name = call.split("\\.");
            assertTrue(call, host.call(name[0], name[1], null).getBoolean("success"));
        }
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(CookieManager.getInstance().acceptThirdPartyCookies(host.webView));
    }

    @Test
    public void keepAwakeHoldsScreenServiceLocksAndWebViewUntilOff() throws Exception {
        // Without keep-awake the WebView gets no resume while stopped; with it, stopping yields
        // two onResume calls, and the count drops back to zero once disabled.
        assertEquals(0, resumesOnStop());
        assertTrue(ok("setKeepAwake", o("enabled", true)).getBoolean("enabled"));
        assertTrue(host.await(() -> host.service(RealtimeKeepAliveService.class) != null, 5000));
        assertEquals(2044, shadowOf(host.service(RealtimeKeepAliveService.class)).getLastForegroundNotificationId());
        // Expected: screen flag set, wake lock held, one Wi-Fi lock active.
        assertEquals("true true 1", awake());
        assertEquals(2, resumesOnStop());

        assertFalse(ok("setKeepAwake", o("enabled", false)).getBoolean("enabled"));
        assertTrue(host.await(() -> host.service(RealtimeKeepAliveService.class) == null, 5000));
        assertEquals("false false 0", awake());
        assertEquals(0, resumesOnStop());
    }

    // Screen-on flag, CPU wake lock held, Wi-Fi locks held.
    private String awake() {
        return ((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) + " "
            + ShadowPowerManager.getLatestWakeLock().isHeld() + " " + shadowOf(host.app.getSystemService(WifiManager.class)).getActiveLockCount();
    }

    // WebView.onResume calls while the activity pauses and stops.
    private int resumesOnStop() {
        AppHost.Web web = Shadow.extract(host.webView);
        int before = web.resumes;
        // Counts resumes during the stop, then resumes the activity so later steps start from a
        // running one.
        host.stop();
        int resumes = web.resumes - before;
        host.resume();
        return resumes;
    }
}
