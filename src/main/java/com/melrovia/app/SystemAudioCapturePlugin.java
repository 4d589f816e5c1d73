/*
 * Starts, pauses, resumes and stops system audio capture from the web layer by sending intents to
 * SystemAudioCaptureService. start checks the Android version, then obtains microphone permission,
 * then shows the system screen-capture consent dialog, and only a granted result starts the
 * service. The plugin registers itself as the service's static listener and turns each callback
 * into a JavaScript event, such as audio chunks, start, stop, errors and warnings. On destroy it
 * stops the service and unregisters itself.
 */
package com.melrovia.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * The "microphone" alias is the name getPermissionState and requestPermissionForAlias use for
 * RECORD_AUDIO.
 */
@CapacitorPlugin(
    name = "SystemAudioCapture",
    permissions = {@Permission(alias = "microphone", strings = Manifest.permission.RECORD_AUDIO)}
)
public class SystemAudioCapturePlugin extends Plugin implements SystemAudioCaptureService.Listener {
  @PluginMethod
  public void start(PluginCall call) {
    // API 29 (Android 10) is the minimum here, matching the check isSupported reports.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      call.reject("系统声音翻译需要 Android 10 或更高版本");
      return;
    }

    if (getPermissionState("microphone") != PermissionState.GRANTED) {
      // Capacitor keeps the call and resumes in microphonePermission once the user answers.
      requestPermissionForAlias("microphone", call, "microphonePermission");
      return;
    }

    launchProjectionPermission(call);
  }

  @PermissionCallback
  private void microphonePermission(PluginCall call) {
    // The saved call can be missing when the callback fires, and then there is nothing to resolve
    // or reject.
    if (call == null) return;
    if (getPermissionState("microphone") != PermissionState.GRANTED) {
      call.reject("需要录音权限才能采集系统声音");
      return;
    }
    launchProjectionPermission(call);
  }

  private void launchProjectionPermission(PluginCall call) {
    MediaProjectionManager manager = (MediaProjectionManager) getContext()
        .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    if (manager == null) {
      call.reject("系统声音服务不可用");
      return;
    }
    // The consent result is delivered to projectionPermissionResult together with the same call.
    startActivityForResult(call, manager.createScreenCaptureIntent(), "projectionPermissionResult");
  }

  @ActivityCallback
  private void projectionPermissionResult(PluginCall call, ActivityResult result) {
    if (call == null) return;
    // A non-OK result code and missing data are both treated as the user cancelling.
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
      call.reject("已取消系统声音授权");
      return;
    }

    // Registered before the service starts so that its first events already reach this plugin.
    SystemAudioCaptureService.setListener(this);
    Intent intent = new Intent(getContext(), SystemAudioCaptureService.class);
    intent.setAction("com.melrovia.app.SYSTEM_AUDIO_START");
    // The consent result code and data are passed to the service as intent extras.
    intent.putExtra("resultCode", result.getResultCode());
    intent.putExtra("resultData", result.getData());
    // ContextCompat uses startForegroundService on API 26 and later and plain startService before
    // that.
    ContextCompat.startForegroundService(getContext(), intent);

    JSObject response = new JSObject();
    response.put("ok", true);
    // Resolves as soon as the service is asked to start. Actual capture start or failure arrives
    // later as captureStarted or captureError events.
    call.resolve(response);
  }

  @PluginMethod
  public void pause(PluginCall call) {
    // Resolves right away, without confirming that the service applied the pause.
    sendServiceAction("com.melrovia.app.SYSTEM_AUDIO_PAUSE");
    call.resolve();
  }

  @PluginMethod
  public void resume(PluginCall call) {
    sendServiceAction("com.melrovia.app.SYSTEM_AUDIO_RESUME");
    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    // Stopped directly with stopService rather than through an action intent.
    getContext().stopService(new Intent(getContext(), SystemAudioCaptureService.class));
    call.resolve();
  }

  @PluginMethod
  public void isSupported(PluginCall call) {
    JSObject response = new JSObject();
    response.put("supported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
    call.resolve(response);
  }

  private void sendServiceAction(String action) {
    Intent intent = new Intent(getContext(), SystemAudioCaptureService.class);
    intent.setAction(action);
    getContext().startService(intent);
  }

  @Override
  public void onAudioData(String base64, int sampleRate) {
    JSObject event = new JSObject();
    event.put("base64", base64);
    event.put("sampleRate", sampleRate);
    // Always reported as one channel, whatever the service produced.
    event.put("channels", 1);
    notifyListeners("audioData", event);
  }

  @Override
  public void onCaptureStarted() {
    notifyListeners("captureStarted", new JSObject());
  }

  @Override
  public void onCaptureStopped(String reason) {
    JSObject event = new JSObject();
    event.put("reason", reason);
    notifyListeners("captureStopped", event);
  }

  @Override
  public void onCaptureError(String message) {
    JSObject event = new JSObject();
    event.put("message", message);
    notifyListeners("captureError", event);
  }

  @Override
  public void onCaptureWarning(String message) {
    JSObject event = new JSObject();
    event.put("message", message);
    notifyListeners("captureWarning", event);
  }

  @Override
  protected void handleOnDestroy() {
    getContext().stopService(new Intent(getContext(), SystemAudioCaptureService.class));
    // Receives this plugin so the service can tell which listener to drop.
    SystemAudioCaptureService.clearListener(this);
    super.handleOnDestroy();
  }
}
