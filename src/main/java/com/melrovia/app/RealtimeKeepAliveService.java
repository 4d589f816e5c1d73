/*
 * Keeps the app working in the background during realtime transcription as a started-only
 * foreground service. Any start intent shows an ongoing low-priority notification, typed as
 * microphone use on newer Android, and takes a partial CPU wake lock and a high-performance Wi-Fi
 * lock. The stop action calls stopSelf, and onDestroy then releases both locks. Repeated starts
 * reuse the locks already held instead of stacking them.
 */
package com.melrovia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class RealtimeKeepAliveService extends Service {
  public static final String ACTION_START = "com.melrovia.app.REALTIME_KEEP_ALIVE_START";
  public static final String ACTION_STOP = "com.melrovia.app.REALTIME_KEEP_ALIVE_STOP";

  private static final String CHANNEL_ID = "melrovia_realtime_keep_alive";
  private static final int NOTIFICATION_ID = 2044;
  private static final String TAG = "MelroViaKeepAlive";
  private PowerManager.WakeLock wakeLock;
  private WifiManager.WifiLock wifiLock;

  @Override
  public void onCreate() {
    super.onCreate();
    createNotificationChannel();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // ACTION_START is never compared: any action other than stop, including a null intent, starts
    // the service.
    String action = intent == null ? null : intent.getAction();
    if (ACTION_STOP.equals(action)) {
      stopSelf();
      // With START_NOT_STICKY the system does not recreate the service after killing it; only a
      // new start brings it back.
      return START_NOT_STICKY;
    }

    startAsForeground();
    acquireBackgroundLocks();
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    // Reached after stopSelf or an external stopService, so locks never outlive the service.
    releaseBackgroundLocks();
    super.onDestroy();
  }

  private void startAsForeground() {
    Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle("鼠鼠翻译正在实时转译")
        .setContentText("切到后台后仍会继续转译")
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .build();

    // On API 30 and later the notification is tied to the microphone service type; earlier
    // versions use the untyped call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      startForeground(
          NOTIFICATION_ID,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
      return;
    }

    startForeground(NOTIFICATION_ID, notification);
  }

  private void acquireBackgroundLocks() {
    try {
      if (wakeLock == null) {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "MelroVia:RealtimeKeepAlive");
        // Not reference counted, so a single release frees the lock however often it was acquired.
        // The isHeld check below also skips re-acquiring on repeated starts.
        wakeLock.setReferenceCounted(false);
      }
      // Acquired without a timeout, so it stays held until releaseBackgroundLocks.
      if (!wakeLock.isHeld()) wakeLock.acquire();
    } catch (Exception e) {
      // A failure is only logged, and the Wi-Fi lock is still attempted.
      Log.w(TAG, "Unable to acquire CPU wake lock", e);
    }

    try {
      if (wifiLock == null) {
        WifiManager wifiManager =
            (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(
            WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MelroVia:RealtimeKeepAliveWifi");
        wifiLock.setReferenceCounted(false);
      }
      if (!wifiLock.isHeld()) wifiLock.acquire();
    } catch (Exception e) {
      Log.w(TAG, "Unable to acquire Wi-Fi lock", e);
    }
  }

  private void releaseBackgroundLocks() {
    try {
      if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    } catch (Exception ignored) {
    }
    // Cleared so a later start builds fresh locks.
    wakeLock = null;

    try {
      if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    } catch (Exception ignored) {
    }
    wifiLock = null;
  }

  private void createNotificationChannel() {
    // Notification channels exist only from API 26 on; earlier versions use the builder without
    // one.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

    NotificationChannel channel = new NotificationChannel(
        CHANNEL_ID,
        "实时转译保活",
        NotificationManager.IMPORTANCE_LOW);
    NotificationManager notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Creating a channel that already exists is allowed, so this can run on every onCreate.
    notificationManager.createNotificationChannel(channel);
  }
}
