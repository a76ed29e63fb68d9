/*
 * Foreground service that records the screen for at most 60 seconds into a pending MediaStore
 * video under Movies/SharkEye. onStartCommand checks the camera coordinator and the budget, posts
 * a notification with a stop action, and obtains a MediaProjection from the consent extras. It
 * then creates and opens the pending entry, feeds a MediaRecorder surface through a virtual
 * display, and schedules an automatic stop. Every exit path (stop action, timer, recorder error,
 * projection stop, startup exception, destruction) calls finishCapture. That method runs once,
 * tears everything down, then publishes or deletes the entry and records a status string in
 * preferences.
 */
package com.mivevia.sharkeye;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;

import com.mivevia.sharkeye.sentry.BudgetMonitor;
import com.mivevia.sharkeye.sentry.CameraCoordinator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class CaptureService extends Service {
  /**
   * Static and volatile so other components can read capture state. They are set only after the
   * recorder has actually started.
   */
  static volatile boolean running;
  static volatile long started;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private MediaProjection projection;
  private VirtualDisplay display;
  private MediaRecorder recorder;
  private ParcelFileDescriptor file;
  private Uri pending;
  private String failure;
  /**
   * finishing makes finishCapture run at most once per service instance. recording tells it
   * whether stop must be called on the recorder.
   */
  private boolean recording, finishing;
  @Override public IBinder onBind(Intent intent) { return null; }
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // The refusal also covers a stop intent, but stopSelf leads to onDestroy, which still finishes
    // any capture.
    if (CameraCoordinator.reserved()
        || !BudgetMonitor.allowed(this, 1_000_000_000L)) {
      stopSelf();
      return START_NOT_STICKY;
    }
    CameraCoordinator.rememberScreenCapture(this);
    if (intent == null) { stopSelf(); return START_NOT_STICKY; }
    if ("stop".equals(intent.getAction())) { finishCapture(); stopSelf(); return START_NOT_STICKY; }
    // A capture already in progress ignores further start requests instead of overwriting its
    // fields.
    if (running) return START_NOT_STICKY;
    try {
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("capture", "Shark Eye recording", NotificationManager.IMPORTANCE_LOW));
      PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, CaptureService.class).setAction("stop"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      PendingIntent open = PendingIntent.getActivity(this, 2, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      // The foreground notification is posted before the projection is obtained, because the
      // platform requires a running media-projection foreground service at that point.
      startForeground(402, new Notification.Builder(this, "capture")
        .setSmallIcon(R.drawable.eye).setContentTitle("Shark Eye is recording the screen")
        .setContentText("Keep AVM open • stops after 60 seconds").setOngoing(true).setContentIntent(open)
        .addAction(new Notification.Action.Builder(null, "STOP", stop).build()).build());

      MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
      Intent data = intent.getParcelableExtra("consent");
      if (data == null) throw new IllegalStateException("Screen-capture consent is missing.");
      projection = manager.getMediaProjection(intent.getIntExtra("result", 0), data);
      if (projection == null) throw new IllegalStateException("Screen capture was not authorised.");
      // The callback is registered before createVirtualDisplay, which the platform requires, so an
      // external projection stop ends the recording.
      projection.registerCallback(callback, handler);

      ContentValues values = new ContentValues();
      String name = "SharkEye_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
      values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
      values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
      values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/SharkEye");
      // IS_PENDING hides the entry until finishCapture either clears the flag or deletes the
      // entry.
      values.put(MediaStore.Video.Media.IS_PENDING, 1);
      pending = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
      if (pending == null) throw new IllegalStateException("Could not create recording.");
      file = getContentResolver().openFileDescriptor(pending, "w");
      if (file == null) throw new IllegalStateException("Recording storage is unavailable.");

      Rect bounds = ((WindowManager) getSystemService(WINDOW_SERVICE)).getMaximumWindowMetrics().getBounds();
      // Masking off the low bit rounds each dimension down to even for the H.264 encoder, for
      // example 1081 becomes 1080.
      int width = bounds.width() & ~1, height = bounds.height() & ~1;
      recorder = new MediaRecorder();
      recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      recorder.setOutputFile(file.getFileDescriptor());
      recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
      // Fixed at 20 fps and 6 Mbps, independent of the CaptureOptions settings.
      recorder.setVideoSize(width, height); recorder.setVideoFrameRate(20); recorder.setVideoEncodingBitRate(6_000_000);
      recorder.setOnErrorListener((r, what, extra) -> { failure = "Recording error " + what + "/" + extra; finishCapture(); stopSelf(); });
      // The recorder's input surface exists only after prepare, so the virtual display is created
      // after it.
      recorder.prepare();
      display = projection.createVirtualDisplay("SharkEyeAvmTest", width, height, getResources().getDisplayMetrics().densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, handler);
      // started is an elapsedRealtime timestamp. recording is set immediately after start so any
      // later teardown calls stop.
      recorder.start(); recording = true; running = true; started = SystemClock.elapsedRealtime(); saveStatus("Recording…");
      Log.i("SharkEye", "CAPTURE_STARTED " + width + "x" + height);
      // 60 000 ms is the limit the notification text announces.
      handler.postDelayed(new Runnable() { @Override public void run() { finishCapture(); stopSelf(); } }, 60_000);
    } catch (Exception e) {
      // A non-null failure makes finishCapture delete the pending entry and show this text as the
      // status.
      failure = "Recording failed: " + e.getMessage();
      Log.e("SharkEye", "Capture failed", e); finishCapture(); stopSelf();
    }
    return START_NOT_STICKY;
  }
  private final MediaProjection.Callback callback = new MediaProjection.Callback() {
    @Override public void onStop() { finishCapture(); stopSelf(); }
  };
  private void saveStatus(String text) { getSharedPreferences("eye", MODE_PRIVATE).edit().putString("status", text).apply(); }
  private void finishCapture() {
    // Removing all handler messages cancels the pending 60-second timer, so it cannot fire after
    // an early stop.
    if (finishing) return; finishing = true; handler.removeCallbacksAndMessages(null);
    boolean saved = recording;
    if (recording) {
      // stop throws when no valid frames were recorded. That case counts as not saved and deletes
      // the entry.
      try { recorder.stop(); } catch (Exception e) { failure = "Recording ended before a valid clip was saved."; saved = false; Log.e("SharkEye", "Stop failed", e); }
    }
    recording = false; running = false;
    // The display is released before the recorder so nothing keeps feeding a released surface.
    if (display != null) { display.release(); display = null; }
    if (recorder != null) { try { recorder.release(); } catch (Exception ignored) {} recorder = null; }
    // The callback is unregistered before stop so onStop does not call back in. The finishing flag
    // would also block re-entry.
    if (projection != null) { projection.unregisterCallback(callback); projection.stop(); projection = null; }
    if (file != null) { try { file.close(); } catch (Exception ignored) {} file = null; }
    if (pending != null) {
      try {
        // The clip is published only when the recorder stopped cleanly and no error was recorded
        // at any stage.
        if (saved && failure == null) {
          ContentValues done = new ContentValues(); done.put(MediaStore.Video.Media.IS_PENDING, 0);
          getContentResolver().update(pending, done, null, null);
          getSharedPreferences("eye", MODE_PRIVATE).edit().putString("last_uri", pending.toString()).apply();
          saveStatus("Clip saved · Movies/SharkEye"); Log.i("SharkEye", "CAPTURE_SAVED " + pending);
        } else getContentResolver().delete(pending, null, null);
      } catch (Exception e) { failure = "Could not finish saving the clip: " + e.getMessage(); }
      pending = null;
    }
    // A failure status overwrites any earlier "Recording…" text in preferences.
    if (failure != null) saveStatus(failure);
    stopForeground(STOP_FOREGROUND_REMOVE);
  }
  /**
   * Safe to reach after an earlier finish, because finishCapture returns at once the second time.
   */
  @Override public void onDestroy() { finishCapture(); super.onDestroy(); CameraCoordinator.screenCaptureStopped(this); }
}
