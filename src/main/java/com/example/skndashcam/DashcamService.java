/*
 * Runs a foreground service that records the back camera to MP4 segments in the app's external
 * "Dashcam" folder, and can also show frames on a preview surface the caller supplies.
 * onStartCommand posts each recognised action to one camera HandlerThread, so starting, stopping
 * and preview changes run one after another there; notification updates are posted back to the
 * main thread. A start runs setupRecorder, then cleanupOldSegments, then openCamera; onOpened
 * builds a capture session, and its onConfigured starts the repeating request and then the
 * recorder. Toggling the preview rebuilds the session while the recorder keeps going. Old segments
 * are purged oldest first once their total passes the hourly byte budget, except those named in
 * incident logs.
 */
package com.example.skndashcam;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;
import android.view.Surface;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class DashcamService extends Service {

    private static final String TAG        = "DashcamService";
    private static final String CHANNEL_ID = "dashcam_channel";
    /**
     * Shared by startForeground and updateNotif, so each update replaces the foreground
     * notification instead of adding a new one.
     */
    private static final int    NOTIF_ID   = 1;

    // ── Intent actions / extras ───────────────────────────────────────────────
    public static final String ACTION_START_RECORDING = "START_RECORDING";
    /**
     * onStartCommand compares these against Intent.getAction(); any other action is ignored, but
     * the service still returns START_STICKY.
     */
    public static final String ACTION_SHOW_PREVIEW    = "SHOW_PREVIEW";
    public static final String ACTION_HIDE_PREVIEW    = "HIDE_PREVIEW";
    public static final String ACTION_STOP_DASHCAM    = "STOP_DASHCAM";
    public static final String EXTRA_FILENAME         = "filename";
    /**
     * The extra must hold a Surface; without it SHOW_PREVIEW does nothing.
     */
    public static final String EXTRA_PREVIEW_SURFACE  = "preview_surface";

    // ── Camera / recorder ────────────────────────────────────────────────────
    private CameraDevice        camera;
    /**
     * Non-null only from onConfigured until closeSession, and startRepeating refuses to run
     * without it.
     */
    private CameraCaptureSession captureSession;
    private MediaRecorder       recorder;
    /**
     * Available only after recorder.prepare(); buildSession returns early while it is null.
     */
    private Surface             recorderSurface;
    private Surface             previewSurface;

    /**
     * Created in onCreate with the no-argument constructor, so it is bound to the main looper.
     */
    private Handler    mainHandler;
    private Handler    cameraHandler;
    private HandlerThread cameraThread;

    // ── Recording state ───────────────────────────────────────────────────────
    private boolean recording         = false;
    /**
     * Kept after stopping so stopAll can log its size; cleanupOldSegments skips the segment with
     * this name.
     */
    private File    recordingFile;

    // ── Storage budget per hour of footage: 1 000 000 000 bytes ──────────────
    private static final long BYTES_PER_HOUR = 1_000_000_000L;

    /**
     * Locale.US keeps the digits ASCII, so names built from this pattern sort by time when
     * cleanupOldSegments compares them as strings.
     */
    private static final SimpleDateFormat TS_FILE =
            new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    private static final SimpleDateFormat TS_LOG  =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    // ── Service lifecycle ─────────────────────────────────────────────────────

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        // Called straight away in onCreate, before any camera work, with the "Dashcam ready" text.
        startForeground(NOTIF_ID, buildNotification("Dashcam ready"));
        mainHandler   = new Handler();
        cameraThread  = new HandlerThread("CameraThread");
        cameraThread.start();
        // Every camera and recorder call is posted to this handler, so the thread must be started
        // here before onStartCommand can post to it.
        cameraHandler = new Handler(cameraThread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system recreating a sticky service; nothing restarts in
        // that case.
        if (intent == null) return START_STICKY;
        String action = intent.getAction();
        if (ACTION_START_RECORDING.equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename makes setupRecorder build a timestamped name.
            cameraHandler.post(() -> startRecording(filename));
        } else if (ACTION_SHOW_PREVIEW.equals(action)) {
            Surface s = intent.getParcelableExtra(EXTRA_PREVIEW_SURFACE);
            if (s != null) cameraHandler.post(() -> attachPreview(s));
        } else if (ACTION_HIDE_PREVIEW.equals(action)) {
            cameraHandler.post(this::detachPreview);
        } else if (ACTION_STOP_DASHCAM.equals(action)) {
            cameraHandler.post(this::stopAll);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent i) { return null; }

    @Override
    public void onDestroy() {
        // stopAll runs on the camera thread, like every other camera and recorder operation.
        cameraHandler.post(this::stopAll);
        if (cameraThread != null) {
            // quitSafely still runs messages already queued, including the stopAll posted just
            // above, and join waits for them; an interrupt cuts the wait short.
            cameraThread.quitSafely();
            try { cameraThread.join(); } catch (InterruptedException ignored) {}
        }
        super.onDestroy();
    }

    // ── Recording ─────────────────────────────────────────────────────────────

    private void startRecording(String filename) {
        // A prepared recorder means an earlier start is still opening the camera.
        if (recording || recorder != null) return;
        // setupRecorder runs first so recordingFile already names the new segment, which the purge
        // then skips.
        setupRecorder(filename);
        cleanupOldSegments();
        // A failed setup has already released everything and stopped the service.
        if (recorder == null) return;
        openCamera();
    }

    private void setupRecorder(String filename) {
        try {
            File dir = new File(getExternalFilesDir(null), "Dashcam");
            if (!dir.exists()) dir.mkdirs();
            // Without an extra the name is "dashcam_" plus the yyyyMMdd_HHmmss time and ".mp4",
            // which matches the pattern the purge counts.
            recordingFile = new File(dir, filename != null
                    ? filename : "dashcam_" + TS_FILE.format(new Date()) + ".mp4");

            recorder = new MediaRecorder();
            // MediaRecorder needs this order: sources, then output format, then encoders and
            // sizes, and prepare last.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setVideoSize(1280, 720);
            recorder.setVideoFrameRate(30);
            recorder.setVideoEncodingBitRate(2_000_000);
            recorder.setAudioEncodingBitRate(128_000);
            recorder.setAudioSamplingRate(44100);
            recorder.setOutputFile(recordingFile.getAbsolutePath());
            recorder.setOnErrorListener((mr, what, extra) ->
                    Log.e(TAG, "Recorder error " + what));
            recorder.prepare();

            // The surface stays valid only while this recorder exists; stopAll and cleanup drop
            // the reference together with it.
            recorderSurface = recorder.getSurface();
            Log.d(TAG, "Recorder ready: " + recordingFile.getName());
        } catch (Exception e) {
            Log.e(TAG, "setupRecorder failed", e);
            // Releases whatever was partly built and nulls the recorder, which startRecording then
            // checks.
            cleanup();
            stopSelf();
        }
    }

    private void stopAll() {
        // With neither a recording nor a prepared recorder there is nothing to release, so only
        // the service is stopped.
        if (!recording && recorder == null) { stopSelf(); return; }
        recording = false;

        // The session is closed first so the camera stops sending frames to the recorder surface
        // before the recorder stops.
        closeSession();
        if (recorder != null) {
            // stop() throws if the recorder never started or got no data; the catch lets reset and
            // release still run.
            try { recorder.stop();    } catch (Exception e) { Log.w(TAG, "stop", e); }
            try { recorder.reset();
                  recorder.release(); } catch (Exception ignored) {}
            recorder = null;
        }
        if (camera != null) { camera.close(); camera = null; }

        recorderSurface = null;
        previewSurface  = null;

        if (recordingFile != null)
            Log.d(TAG, "Recording complete: " + recordingFile.getName()
                    + " " + recordingFile.length() / 1024 + " KB");

        updateNotif("Dashcam stopped");

        stopSelf();
    }

    // ── Preview ───────────────────────────────────────────────────────────────

    private void attachPreview(Surface surface) {
        previewSurface = surface;
        // When not recording the surface is only stored; no session exists to rebuild.
        if (recording) rebuildCaptureSession();
    }

    private void detachPreview() {
        previewSurface = null;
        if (recording) rebuildCaptureSession();
    }

    // ── Camera lifecycle ──────────────────────────────────────────────────────

    private void openCamera() {
        CameraManager cm = (CameraManager) getSystemService(CAMERA_SERVICE);
        if (cm == null) return;
        String backId = null;
        try {
            // Takes the first back-facing camera in the id list; if there is none, or CAMERA
            // permission is missing, it returns without opening anything.
            for (String id : cm.getCameraIdList()) {
                Integer facing = cm.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    backId = id; break;
                }
            }
            if (backId == null) return;
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;

            cm.openCamera(backId, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice dev) {
                    // Callbacks run on cameraHandler, passed below; the first session is built
                    // without the preview.
                    camera = dev;
                    buildSession(false);
                }
                @Override public void onDisconnected(CameraDevice dev) {
                    // Clearing the field makes later buildSession and startRepeating calls return
                    // early.
                    dev.close(); camera = null;
                }
                @Override public void onError(CameraDevice dev, int e) {
                    dev.close(); camera = null;
                }
            }, cameraHandler);
        } catch (CameraAccessException e) { Log.e(TAG, "openCamera", e); }
    }

    /** Closes the current session and opens a fresh one (used when toggling preview). */
    private void rebuildCaptureSession() {
        // Clearing captureSession first stops startRepeating from using the old session before the
        // new one is configured.
        closeSession();
        buildSession(previewSurface != null);
    }

    private void buildSession(boolean includePreview) {
        // Needs both the camera from onOpened and the surface from setupRecorder.
        if (camera == null || recorderSurface == null) return;
        try {
            List<Surface> surfaces = new ArrayList<>();
            surfaces.add(recorderSurface);
            if (includePreview && previewSurface != null) surfaces.add(previewSurface);

            camera.createCaptureSession(surfaces,
                    new CameraCaptureSession.StateCallback() {
                        @Override public void onConfigured(CameraCaptureSession s) {
                            captureSession = s;
                            startRepeating(includePreview);
                        }
                        @Override public void onConfigureFailed(CameraCaptureSession s) {
                            Log.e(TAG, "Session config failed");
                            // A session that cannot be configured ends the whole service through
                            // stopAll.
                            stopAll();
                        }
                    }, cameraHandler);
        } catch (CameraAccessException e) { Log.e(TAG, "buildSession", e); }
    }

    private void startRepeating(boolean includePreview) {
        if (camera == null || captureSession == null) return;
        try {
            CaptureRequest.Builder b =
                    camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            b.addTarget(recorderSurface);
            if (includePreview && previewSurface != null) b.addTarget(previewSurface);

            // A null listener means no per-frame callbacks; frames go straight to the targets
            // added above.
            captureSession.setRepeatingRequest(b.build(), null, cameraHandler);

            // Only the first configured session starts the recorder; sessions rebuilt for preview
            // changes find recording true and just resume frames.
            if (!recording) {
                recorder.start();
                recording = true;
                Log.d(TAG, "Recording started: " + recordingFile.getName());
                updateNotif("● REC  " + recordingFile.getName());
            }
        } catch (Exception e) { Log.e(TAG, "startRepeating", e); }
    }

    private void closeSession() {
        if (captureSession != null) {
            // Separate try blocks let close() run even when stopRepeating() throws.
            try { captureSession.stopRepeating(); } catch (Exception ignored) {}
            try { captureSession.close();          } catch (Exception ignored) {}
            captureSession = null;
        }
    }

    /** Releases session, camera and recorder after a failed recorder setup. */
    private void cleanup() {
        // Unlike stopAll it never calls recorder.stop(), since the recorder failed before
        // starting.
        closeSession();
        if (camera   != null) { camera.close(); camera   = null; }
        if (recorder != null) {
            try { recorder.reset(); recorder.release(); } catch (Exception ignored) {}
            recorder = null;
        }
    }

    // ── Storage cleanup ───────────────────────────────────────────────────────

    /**
     * Keeps dashcam segments within the configured storage limit
     * ("max_hours" × BYTES_PER_HOUR, default 2 hours).
     *
     * Deletion order (oldest first) respects protected files:
     *   1. Collect all dashcam_*.mp4 files, sorted by name (oldest → newest).
     *   2. Build protectedFilenames set from all BadDrivingIncidents_*.txt.
     *   3. Walk oldest → newest, skip the current recording and protected files.
     *   4. Delete unprotected files until total is within the limit.
     */
    private void cleanupOldSegments() {
        int maxHours =
                getSharedPreferences("dashcam_prefs", MODE_PRIVATE)
                        .getInt("max_hours", 2);
        long maxBytes = maxHours * BYTES_PER_HOUR;

        File dir = new File(getExternalFilesDir(null), "Dashcam");
        File[] files = dir.listFiles();
        // listFiles returns null when the folder is missing or cannot be read.
        if (files == null) return;

        // Collect only dashcam segment files.
        List<File> segments = new ArrayList<>();
        for (File f : files)
            if (f.getName().startsWith("dashcam_") && f.getName().endsWith(".mp4"))
                segments.add(f);

        // Generated names embed their start time, so this order is oldest first; custom names sort
        // by their own text, and names without the dashcam_ prefix are never counted.
        Collections.sort(segments, (a, b) -> a.getName().compareTo(b.getName()));

        long total = 0;
        for (File f : segments) total += f.length();

        // Example: two 1.2 GB segments under a 2-hour limit total 2.4 GB, over 2,000,000,000, so
        // the older unprotected one is deleted.
        if (total <= maxBytes) {
            Log.d(TAG, "Storage OK: " + total / 1024 / 1024 + " MB / " + maxHours + " h limit");
            return;
        }

        // Incident logs are read only when the budget is exceeded.
        Set<String> protectedFilenames = getProtectedFilenames();
        String currentName = recordingFile != null ? recordingFile.getName() : "";

        for (File f : segments) {
            if (total <= maxBytes) break;
            // Skipped files still count toward total, so it can stay over the limit if every other
            // file is protected.
            if (f.getName().equals(currentName)) continue;
            if (protectedFilenames.contains(f.getName())) continue;
            long sz = f.length();
            if (f.delete()) {
                // total drops only when delete succeeds; a failed delete leaves the loop to try
                // newer files.
                total -= sz;
                Log.d(TAG, "Purged: " + f.getName() + " (" + sz / 1024 / 1024 + " MB)");
            }
        }
    }

    /**
     * Scans every BadDrivingIncidents_*.txt in the Dashcam directory and
     * collects all "Filename: <name>" values into a set. Segments named in
     * this set are never purged.
     */
    private Set<String> getProtectedFilenames() {
        Set<String> set = new HashSet<>();
        File dir = new File(getExternalFilesDir(null), "Dashcam");
        // Only files whose names start with "BadDrivingIncidents_" and end in ".txt" are read.
        File[] logFiles = dir.listFiles(f ->
                f.getName().startsWith("BadDrivingIncidents_") && f.getName().endsWith(".txt"));
        if (logFiles == null) return set;

        for (File logFile : logFiles) {
            try (BufferedReader br = new BufferedReader(new FileReader(logFile))) {
                String line;
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    // Lines are trimmed first, so indented entries still match; names are compared
                    // exactly in cleanupOldSegments.
                    if (line.startsWith("Filename: ")) {
                        set.add(line.substring("Filename: ".length()).trim());
                    }
                }
            } catch (Exception e) {
                // An unreadable log is skipped while the others are still scanned.
                Log.e(TAG, "getProtectedFilenames: " + logFile.getName(), e);
            }
        }
        return set;
    }

    // ── Notification ──────────────────────────────────────────────────────────

    private void createNotificationChannel() {
        // Channels exist only from API 26; on older versions the builder's channel id has no
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "Dashcam Recording", NotificationManager.IMPORTANCE_LOW));
        }
    }

    private Notification buildNotification(String text) {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Bad Driver Dashcam")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    private void updateNotif(String text) {
        // Posted to the main thread because callers run on the camera thread.
        mainHandler.post(() -> {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.notify(NOTIF_ID, buildNotification(text));
        });
    }
}
