package com.example.skndashcam;

import static com.example.skndashcam.Screen.find;
import static com.example.skndashcam.Screen.launch;
import static com.example.skndashcam.Screen.opened;
import static com.example.skndashcam.Screen.read;
import static com.example.skndashcam.Screen.tap;
import static com.example.skndashcam.Screen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String[] ASKED = {Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS};

    private final Application app = RuntimeEnvironment.getApplication();
    private final SimpleDateFormat logFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private File todaysLog() {
        return new File(Screen.dashcamDir(), "BadDrivingIncidents_"
                + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".txt");
    }

    /** The intents the activity has sent to services, oldest first, and forgets them. */
    private List<Intent> sentToService() {
        List<Intent> sent = new java.util.ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) sent.add(i);
        return sent;
    }

    /** Taps START DASHCAM and answers the permission request, refusing the given ones. */
    private Activity startAnswering(String... refused) throws Exception {
        Activity a = launch();
        tap(a, "START DASHCAM");
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(List.of(ASKED), List.of(request.requestedPermissions));
        int[] results = new int[ASKED.length];
        for (int i = 0; i < ASKED.length; i++) {
            boolean no = List.of(refused).contains(ASKED[i]);
            results[i] = no ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
            if (!no) shadowOf(app).grantPermissions(ASKED[i]);
        }
        a.onRequestPermissionsResult(request.requestCode, ASKED, results);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return a;
    }

    /** The dashcam screen, reached with every permission already granted. */
    private Activity dashcamScreen() throws Exception {
        shadowOf(app).grantPermissions(ASKED);
        Activity a = launch();
        tap(a, "START DASHCAM");
        return a;
    }

    @Test
    public void launcherIntentShowsStartScreenUnderActionBar() throws Exception {
        AppCompatActivity a = (AppCompatActivity) launch();
        assertTrue(a instanceof MainActivity);
        assertTrue(a.getSupportActionBar().isShowing());
        assertEquals("Bad Driver Dashcam", a.getSupportActionBar().getTitle().toString());
        assertTrue(texts(a).containsAll(List.of(
                "START DASHCAM", "PREVIEW RECORDINGS", "SETTINGS", "ABOUT", "✕")));
    }

    @Test
    public void grantedPermissionsStartTheDashcam() throws Exception {
        Activity a = startAnswering();
        String[] log = read(todaysLog()).split("\n");
        assertTrue(log[0].startsWith("Dashcam Recording Started: "));
        assertEquals("Location: unavailable", log[1]);
        assertTrue(log[2].matches("Filename: dashcam_\\d{8}_\\d{6}\\.mp4"));

        List<Intent> sent = sentToService();
        assertEquals(2, sent.size());
        assertEquals(DashcamService.class.getName(), sent.get(0).getComponent().getClassName());
        assertNull(sent.get(0).getAction());
        assertEquals("START_RECORDING", sent.get(1).getAction());
        assertEquals(log[2].substring("Filename: ".length()), sent.get(1).getStringExtra("filename"));
        assertNotNull(find(a, "STOP DASHCAM"));
    }

    @Test
    public void refusedLocationAloneStillStartsTheDashcam() throws Exception {
        Activity a = startAnswering(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(read(todaysLog()).contains("Location: unavailable\nFilename: dashcam_"));
        assertEquals("START_RECORDING", sentToService().get(1).getAction());
        assertNotNull(find(a, "STOP DASHCAM"));
    }

    @Test
    public void otherRefusalsKeepAskingAndStartNothing() throws Exception {
        Activity a = startAnswering(Manifest.permission.CAMERA);
        assertNotNull(find(a, "Still need:\n• CAMERA\n\nTap START again to retry"));
        assertTrue(sentToService().isEmpty());
        assertFalse(todaysLog().exists());
    }

    @Test
    public void tapsMarkAndSaveAnIncidentWithTheLastFix() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity a = dashcamScreen();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.3456789);
        fix.setLongitude(-98.7654321);
        shadowOf(lm).simulateLocation(fix);
        Screen.settle();

        View zone = (View) find(a, "TAP ANYWHERE TO MARK BAD DRIVER").getParent();
        zone.performClick();
        Screen.settle();
        assertEquals(0xFF1A0000, ((ColorDrawable) zone.getBackground()).getColor());
        assertNotNull(find(a, "INCIDENT BEING RECORDED — TAP ANYWHERE TO SAVE"));
        zone.performClick();
        Screen.settle();
        assertEquals(0xFF000000, ((ColorDrawable) zone.getBackground()).getColor());
        assertEquals("Incident saved", ShadowToast.getTextOfLatestToast());

        String[] log = read(todaysLog()).split("\n");
        assertTrue(log[3].matches("Bad Driver Started: .{19}  \\(10s buffer applied\\)"));
        assertEquals("Location: 12.345679, -98.765432", log[4]);
        assertTrue(log[5].startsWith("Bad Driver Stopped: "));
        assertEquals("Location: 12.345679, -98.765432", log[6]);
        long marked = logFmt.parse(log[3].substring(20, 39)).getTime();
        long saved = logFmt.parse(log[5].substring(20)).getTime();
        assertTrue(saved - marked >= 9000 && saved - marked <= 11000);
    }

    @Test
    public void previewToggleSendsTheSurfaceThenHidesIt() throws Exception {
        Activity a = dashcamScreen();
        TextureView preview = Screen.all(a, TextureView.class).get(0);
        // The host's part: the texture becomes available.
        preview.setSurfaceTexture(new SurfaceTexture(0));
        sentToService();

        tap(a, "SHOW DASHCAM");
        assertEquals(View.VISIBLE, preview.getVisibility());
        Intent show = sentToService().get(0);
        assertEquals("SHOW_PREVIEW", show.getAction());
        assertNotNull(show.getParcelableExtra("preview_surface"));

        tap(a, "HIDE DASHCAM");
        assertEquals(View.GONE, preview.getVisibility());
        assertEquals("HIDE_PREVIEW", sentToService().get(0).getAction());
        assertNotNull(find(a, "SHOW DASHCAM"));
    }

    @Test
    public void stopLogsAndStopsTheServiceAndReturnsToStart() throws Exception {
        Activity a = dashcamScreen();
        sentToService();
        tap(a, "STOP DASHCAM");
        assertTrue(read(todaysLog()).matches(
                "(?s).*\nDashcam Recording Stopped: .{19}\n──────────────────────────\n"));
        assertEquals("STOP_DASHCAM", sentToService().get(0).getAction());
        assertNotNull(find(a, "START DASHCAM"));
    }

    @Test
    public void closeButtonFinishesTheTask() throws Exception {
        Activity a = launch();
        tap(a, "✕");
        assertTrue(a.isFinishing());
    }

    @Test
    public void aboutShowsTextLinksAndContact() throws Exception {
        Activity main = launch();
        tap(main, "ABOUT");
        Activity about = opened(main, AboutActivity.class);
        List<String> texts = texts(about);
        assertTrue(texts.contains("About Bad Driver"));
        assertTrue(texts.contains("Contact Us"));
        assertTrue(String.join("\n", texts).contains("admin@roadwatch.example"));
        TextView body = find(about, texts.get(texts.indexOf("About Bad Driver") + 1));
        URLSpan[] links = ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class);
        assertEquals("https://roadwatch.example/terms.html", links[1].getURL());
        tap(about, "BACK");
        assertTrue(about.isFinishing());
    }

    @Test
    public void settingsChangeTheLimitsTheAppReads() throws Exception {
        Activity main = launch();
        tap(main, "SETTINGS");
        Activity settings = opened(main, SettingsActivity.class);
        View storage = (View) find(settings, "Storage limit: 2 hours").getParent();
        View upload = (View) find(settings, "Upload limit: 3 minutes").getParent();
        ((ViewGroup) storage).getChildAt(2).performClick();
        ((ViewGroup) upload).getChildAt(1).performClick();
        ((ViewGroup) upload).getChildAt(1).performClick();
        assertNotNull(find(settings, "Storage limit: 3 hours"));
        assertNotNull(find(settings, "Upload limit: 1 minute"));
        assertEquals(3, app.getSharedPreferences("dashcam_prefs", 0).getInt("max_hours", 0));
        tap(settings, "BACK");
        assertTrue(settings.isFinishing());

        // A two-minute clip, within the default limit, is now too long to upload.
        PreviewRecordingsActivityTest.incident("2026-03-01 10:00:00", "2026-03-01 10:02:00", true);
        Activity recordings = Robolectric.buildActivity(PreviewRecordingsActivity.class).setup().get();
        tap(recordings, "SHARE CLIP");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(
                "Clip too long for upload (2 min)\nMaximum upload length: 1 minute\n"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(recordings).getNextStartedActivity().getAction());
    }
}
