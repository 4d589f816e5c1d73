/*
 * Bridges JavaScript calls to FloatingSubtitleService, a floating overlay that shows source text,
 * optional translation and a list of entries. show first checks the system overlay permission; if
 * it is missing, it opens the settings screen and finishes in overlayPermissionResult when the
 * user returns. Both show and update pack the call's options into an Intent through serviceIntent.
 * update only reaches a service that reports itself visible, hide stops it, and hasPermission
 * reports both states.
 */
package com.melrovia.app;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "FloatingSubtitle")
public class FloatingSubtitlePlugin extends Plugin {

    @PluginMethod
    public void show(PluginCall call) {
        // Without the permission, the user is sent to this app's page in overlay settings. The
        // string "overlayPermissionResult" must match the callback method's name, or the result is
        // never delivered.
        if (!canDrawOverlays()) {
            Intent intent = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getContext().getPackageName())
            );
            startActivityForResult(call, intent, "overlayPermissionResult");
            return;
        }
        startOverlay(call);
    }

    @ActivityCallback
    private void overlayPermissionResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        // The user can return from settings without granting, so the permission is checked again
        // before the service is started.
        if (!canDrawOverlays()) {
            call.reject("需要开启悬浮窗权限");
            return;
        }
        startOverlay(call);
    }

    @PluginMethod
    public void update(PluginCall call) {
        // When the overlay is hidden, the call still succeeds but sends nothing, so update never
        // brings the overlay up; only show does.
        if (!FloatingSubtitleService.isVisible()) {
            call.resolve();
            return;
        }
        Intent intent = serviceIntent(FloatingSubtitleService.ACTION_UPDATE, call);
        getContext().startService(intent);
        call.resolve();
    }

    @PluginMethod
    public void hide(PluginCall call) {
        Intent intent = new Intent(getContext(), FloatingSubtitleService.class);
        getContext().stopService(intent);
        call.resolve();
    }

    @PluginMethod
    public void hasPermission(PluginCall call) {
        JSObject res = new JSObject();
        res.put("granted", canDrawOverlays());
        res.put("visible", FloatingSubtitleService.isVisible());
        call.resolve(res);
    }

    private void startOverlay(PluginCall call) {
        Intent intent = serviceIntent(FloatingSubtitleService.ACTION_SHOW, call);
        // The call resolves right after the start request, before the service has drawn anything.
        ContextCompat.startForegroundService(getContext(), intent);
        JSObject res = new JSObject();
        res.put("ok", true);
        call.resolve(res);
    }

    private Intent serviceIntent(String action, PluginCall call) {
        Intent intent = new Intent(getContext(), FloatingSubtitleService.class);
        intent.setAction(action);
        // Every intent carries the full set of options, so an update that omits a field resets it
        // to its default, e.g. opacity goes back to 90.
        intent.putExtra(FloatingSubtitleService.EXTRA_SOURCE, safe(call.getString("source"), "正在聆听…"));
        intent.putExtra(FloatingSubtitleService.EXTRA_TARGET, safe(call.getString("target"), ""));
        intent.putExtra(FloatingSubtitleService.EXTRA_ENTRIES_JSON, safe(call.getString("entriesJson"), "[]"));
        intent.putExtra(FloatingSubtitleService.EXTRA_ASPECT, safe(call.getString("aspect"), "21:9"));
        intent.putExtra(FloatingSubtitleService.EXTRA_OPACITY, call.getInt("opacity", 90));
        intent.putExtra(FloatingSubtitleService.EXTRA_SHOW_TRANSLATION, call.getBoolean("showTranslation", true));
        return intent;
    }

    private boolean canDrawOverlays() {
        return Settings.canDrawOverlays(getContext());
    }

    /**
     * Only null is replaced; an empty string is passed through unchanged.
     */
    private String safe(String value, String fallback) {
        return value == null ? fallback : value;
    }
}
