package com.melrovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStartTest.Web.class, AppHost.ServiceWorkers.class, AppHost.Projection.class, AppHost.Audio.class, AppStartTest.Cookies.class})
public class AppStartTest {
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = AppHost.start();
    }

    @Test
    public void startsBridgeWithAllPluginsAnsweringAndCookiesOn() throws Exception {
        String[] calls = {"MelroViaTts.stop", "MelroviaKeepAwake.setKeepAwake", "SystemAudioCapture.isSupported",
            "FloatingSubtitle.hasPermission", "OfflineSpeech.isSupported", "OfflineTranslation.isSupported", "OfflineStorage.getLocalUsage"};
        for (String call : calls) {
            String[] name = call.split("\\.");
            assertTrue(call, host.call(name[0], name[1], null).getBoolean("success"));
        }
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(CookieManager.getInstance().acceptThirdPartyCookies(host.webView));
    }

    @Test
    public void keepAwakeHoldsScreenServiceLocksAndWebViewUntilTurnedOff() throws Exception {
        assertEquals(0, resumesOnStop());

        assertTrue(keepAwake(true));
        assertTrue(host.await(() -> host.service(RealtimeKeepAliveService.class) != null, 5000));
        RealtimeKeepAliveService service = host.service(RealtimeKeepAliveService.class);
        assertEquals(2044, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(flag());
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wake.isHeld());
        assertEquals(1, wifiLocks());
        assertEquals(2, resumesOnStop());

        assertFalse(keepAwake(false));
        assertTrue(host.await(() -> host.service(RealtimeKeepAliveService.class) == null, 5000));
        assertFalse(flag());
        assertFalse(wake.isHeld());
        assertEquals(0, wifiLocks());
        assertEquals(0, resumesOnStop());
    }

    // WebView.onResume calls while the activity pauses and stops.
    private int resumesOnStop() {
        Web web = Shadow.extract(host.webView);
        int before = web.resumes;
        host.stop();
        int resumes = web.resumes - before;
        host.resume();
        return resumes;
    }

    private boolean keepAwake(boolean on) throws Exception {
        return host.call("MelroviaKeepAwake", "setKeepAwake", new JSONObject().put("enabled", on)).getJSONObject("data").getBoolean("enabled");
    }

    private boolean flag() {
        return (host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private int wifiLocks() {
        return shadowOf(host.app.getSystemService(WifiManager.class)).getActiveLockCount();
    }

    @Implements(WebView.class)
    public static class Web extends AppHost.Web {
        int resumes;

        @Implementation
        @Override
        protected void onResume() {
            super.onResume();
            resumes++;
        }
    }

    /** Robolectric's cookie manager forgets the third-party setting: this one keeps it. */
    @Implements(CookieManager.class)
    public static class Cookies {
        private static WebView thirdParty;
        private static final CookieManager MANAGER = new RoboCookieManager() {
            @Override
            public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
                thirdParty = accept ? webView : null;
            }

            @Override
            public boolean acceptThirdPartyCookies(WebView webView) {
                return webView == thirdParty;
            }
        };

        @Implementation
        protected static CookieManager getInstance() {
            return MANAGER;
        }
    }
}
