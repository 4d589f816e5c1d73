/*
 * Keeps the device awake during real-time recording by toggling the window's keep-screen-on flag
 * together with a foreground keep-alive service and a recording flag held in MainActivity.
 * setKeepAwake turns all of them on or off, and handleOnDestroy turns them off.
 */
package com.melrovia.app;

import android.content.Intent;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "MelroviaKeepAwake")
public class MelroviaKeepAwakePlugin extends Plugin {

  @PluginMethod
  public void setKeepAwake(PluginCall call) {
    // A missing or null enabled value counts as false.
    final boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));

    // Window flags are changed on the UI thread, so the call resolves there, while the service
    // start or stop below runs at once on the calling thread.
    getActivity().runOnUiThread(() -> {
      if (enabled) {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }

      JSObject result = new JSObject();
      result.put("enabled", enabled);
      call.resolve(result);
    });

    setRealtimeKeepAlive(enabled);
  }

  @Override
  protected void handleOnDestroy() {
    setRealtimeKeepAlive(false);
    getActivity().runOnUiThread(() -> {
      getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    });
    super.handleOnDestroy();
  }

  private void setRealtimeKeepAlive(boolean enabled) {
    // The activity flag is set before the service starts and is reset to false if starting the
    // foreground service throws.
    MainActivity.setRealtimeRecordingActive(enabled);
    Intent intent = new Intent(getContext(), RealtimeKeepAliveService.class);
    if (enabled) {
      intent.setAction(RealtimeKeepAliveService.ACTION_START);
      try {
        ContextCompat.startForegroundService(getContext(), intent);
      } catch (Exception ignored) {
        MainActivity.setRealtimeRecordingActive(false);
      }
      return;
    }
    // ACTION_STOP is delivered to the service first, and then the service is stopped directly;
    // each step swallows its own failure so one cannot block the other.
    intent.setAction(RealtimeKeepAliveService.ACTION_STOP);
    try {
      getContext().startService(intent);
    } catch (Exception ignored) {
    }
    try {
      getContext().stopService(intent);
    } catch (Exception ignored) {
    }
  }
}
