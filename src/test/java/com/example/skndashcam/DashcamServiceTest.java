package com.example.skndashcam;

import static com.example.skndashcam.Screen.dashcamDir;
import static com.example.skndashcam.Screen.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DashcamServiceTest.SessionLog.class)
public class DashcamServiceTest {

    /** Robolectric's camera, noting the outputs of each capture session the app builds. */
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class SessionLog extends ShadowCameraDeviceImpl {
        static final List<List<Surface>> sessions = new ArrayList<>();

        @Implementation(minSdk = Build.VERSION_CODES.P)
        @Override
        protected void createCaptureSession(List<Surface> outputs,
                CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            sessions.add(new ArrayList<>(outputs));
            super.createCaptureSession(outputs, callback, handler);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<DashcamService> service;

    @Before
    public void backCamera() {
        SessionLog.sessions.clear();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
    }

    private void send(String action, Intent extras) {
        Intent i = new Intent(app, DashcamService.class).setAction(action).putExtras(extras);
        if (service == null) service = Robolectric.buildService(DashcamService.class, i).create();
        service.withIntent(i).startCommand(0, 1);
        settle();
    }

    private void startRecording(String filename) {
        send("START_RECORDING", new Intent().putExtra("filename", filename));
    }

    private String notificationText() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        return shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TEXT);
    }

    private ShadowMediaRecorder recorder() {
        return shadowOf((MediaRecorder) ReflectionHelpers.getField(service.get(), "recorder"));
    }

    @Test
    public void startRecordingRecordsThroughTheBackCamera() {
        startRecording("dashcam_20260301_100000.mp4");
        assertEquals(new File(dashcamDir(), "dashcam_20260301_100000.mp4").getAbsolutePath(),
                recorder().getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().getState());
        assertEquals(1, SessionLog.sessions.size());
        assertEquals(1, SessionLog.sessions.get(0).size());
        assertEquals("● REC  dashcam_20260301_100000.mp4", notificationText());
    }

    @Test
    public void previewIsAddedToAndDroppedFromTheSession() {
        startRecording("dashcam_20260301_100000.mp4");
        Surface preview = new Surface(new SurfaceTexture(0));
        send("SHOW_PREVIEW", new Intent().putExtra("preview_surface", preview));
        assertEquals(2, SessionLog.sessions.size());
        assertTrue(SessionLog.sessions.get(1).contains(preview));
        assertEquals(2, SessionLog.sessions.get(1).size());

        send("HIDE_PREVIEW", new Intent());
        assertEquals(3, SessionLog.sessions.size());
        assertFalse(SessionLog.sessions.get(2).contains(preview));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().getState());
    }

    @Test
    public void stopReleasesRecorderAndEndsTheService() {
        startRecording("dashcam_20260301_100000.mp4");
        ShadowMediaRecorder recorder = recorder();
        send("STOP_DASHCAM", new Intent());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals("Dashcam stopped", notificationText());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** Robolectric's recorder, failing to prepare as a real one does when storage is unavailable. */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder extends ShadowMediaRecorder {
        @Implementation @Override protected void prepare() { throw new IllegalStateException("no storage"); }
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void failedRecorderSetupOpensNoCameraAndEndsTheService() {
        startRecording("dashcam_20260301_100000.mp4");
        assertNull(ReflectionHelpers.getField(service.get(), "camera"));
        assertTrue(SessionLog.sessions.isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    private static File segment(String name, long megabytes) throws Exception {
        File f = new File(dashcamDir(), name);
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) { raf.setLength(megabytes * 1_000_000); }
        return f;
    }

    @Test
    public void recordingStartDeletesOldestUnprotectedSegmentsOverTheLimit() throws Exception {
        app.getSharedPreferences("dashcam_prefs", 0).edit().putInt("max_hours", 1).commit();
        File oldest = segment("dashcam_20260101_000000.mp4", 500);
        File named = segment("dashcam_20260101_010000.mp4", 500);
        File newer = segment("dashcam_20260102_000000.mp4", 100);
        File live = segment("dashcam_20260103_000000.mp4", 400);
        File clip = segment("incident_20260101_000000_000.mp4", 900);
        PreviewRecordingsActivityTest.log("20260101", "  Filename: " + named.getName() + "  ");

        startRecording(live.getName());
        // 1.5 GB of segments against 1 GB: the oldest goes, the one a log names and the live one stay.
        assertFalse(oldest.exists());
        assertTrue(named.exists() && newer.exists() && live.exists() && clip.exists());
    }
}
