package com.example.skndashcam;

import static com.example.skndashcam.Screen.dashcamDir;
import static com.example.skndashcam.Screen.find;
import static com.example.skndashcam.Screen.opened;
import static com.example.skndashcam.Screen.read;
import static com.example.skndashcam.Screen.tap;
import static com.example.skndashcam.Screen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Looper;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class PreviewRecordingsActivityTest {

    static File write(String name, String content) throws Exception {
        File f = new File(dashcamDir(), name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Appends lines to the log of the given day, yyyyMMdd. */
    static void log(String day, String... lines) throws Exception {
        File f = new File(dashcamDir(), "BadDrivingIncidents_" + day + ".txt");
        String before = f.exists() ? read(f) : "";
        write(f.getName(), before + String.join("\n", lines) + "\n");
    }

    /**
     * Logs a recording that begins with an incident from start to stop (yyyy-MM-dd HH:mm:ss),
     * writes its video and, when asked, the incident's extracted clip. Returns the video.
     */
    static File incident(String start, String stop, boolean clip) throws Exception {
        String stamp = start.replaceAll("[- :]", "");
        String video = "dashcam_" + stamp.substring(0, 8) + "_" + stamp.substring(8) + ".mp4";
        log(stamp.substring(0, 8), "Dashcam Recording Started: " + start, "Location: unavailable",
                "Filename: " + video, "Bad Driver Started: " + start + "  (10s buffer applied)",
                "Location: 51.500000, -0.120000", "Bad Driver Stopped: " + stop,
                "Location: 51.600000, -0.130000");
        if (clip) write("incident_" + stamp.substring(0, 8) + "_" + stamp.substring(8) + "_000.mp4", "clip");
        return write(video, "full video");
    }

    private static String daysAgo(int days, String time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(new Date(System.currentTimeMillis() - days * 86_400_000L)) + " " + time;
    }

    private static Activity open() {
        return Robolectric.buildActivity(PreviewRecordingsActivity.class).setup().get();
    }

    /** The incident start times of the cards shown, top first. */
    private static List<String> cards(Activity a) {
        List<String> starts = new java.util.ArrayList<>();
        for (String t : texts(a)) if (t.startsWith("🚨  ")) starts.add(t.substring(4));
        return starts;
    }

    private static void confirm(String button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(button, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listsIncidentsNewestFirstWithFilters() throws Exception {
        assertNotNull(find(open(), "No incidents found"));

        String today = daysAgo(0, "00:00:05"), week = daysAgo(3, "10:00:00"), old = daysAgo(10, "10:00:00");
        incident(old, old.replace("10:00:00", "10:01:00"), false);
        incident(week, week.replace("10:00:00", "10:00:30"), false);
        incident(today, today.replace("00:00:05", "00:01:10"), false);
        Activity a = open();
        assertEquals(List.of(today, week, old), cards(a));
        List<String> texts = texts(a);
        assertTrue(texts.containsAll(List.of("📍  51.500000, -0.120000", "🛑  " + today.replace("00:00:05", "00:01:10"),
                "📍  51.600000, -0.130000", "⏱  1 min 05 sec", "📹  dashcam_"
                        + today.replaceAll("[- :]", "").substring(0, 8) + "_000005.mp4",
                "Total: 3 incident(s)")));

        tap(a, "TODAY");
        assertEquals(List.of(today), cards(a));
        tap(a, "LAST 7 DAYS");
        assertEquals(List.of(today, week), cards(a));
        tap(a, "ALL");
        assertEquals(3, cards(a).size());
    }

    @Test
    public void logParserCarriesFileAndAttachesLocations() throws Exception {
        log("20260301", "Dashcam Recording Started: 2026-03-01 09:00:00", "Location: 1.0, 2.0",
                "Filename: dashcam_20260301_090000.mp4",
                "Bad Driver Started: 2026-03-01 09:01:00  (10s buffer applied)",
                "Location: 10.0, 20.0", "Bad Driver Stopped: 2026-03-01 09:01:30",
                "Location: 30.0, 40.0",
                "Bad Driver Started: 2026-03-01 09:05:00  (10s buffer applied)",
                "Bad Driver Stopped: 2026-03-01 09:05:10",
                "Bad Driver Started: 2026-03-01 09:09:00  (10s buffer applied)");
        // An unterminated incident with no file name is dropped.
        log("20260302", "Dashcam Recording Started: 2026-03-02 09:00:00",
                "Bad Driver Started: 2026-03-02 09:01:00  (10s buffer applied)");
        Activity a = open();
        assertEquals(List.of("2026-03-01 09:09:00", "2026-03-01 09:05:00", "2026-03-01 09:01:00"), cards(a));
        List<String> texts = texts(a);
        assertEquals("🛑  not saved", texts.get(texts.indexOf("🚨  2026-03-01 09:09:00") + 3));
        assertEquals(3, java.util.Collections.frequency(texts, "📹  dashcam_20260301_090000.mp4"));
        assertEquals(List.of("📍  10.0, 20.0", "📍  30.0, 40.0"),
                texts.stream().filter(t -> t.startsWith("📍")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void fullVideoOpensThePlayerWhichPlaysIt() throws Exception {
        File video = incident("2026-03-01 10:00:00", "2026-03-01 10:00:20", false);
        Activity a = open();
        tap(a, "▶  FULL VIDEO");
        Activity player = opened(a, VideoPlayerActivity.class);
        assertEquals(video.getAbsolutePath(), player.getIntent().getStringExtra("VIDEO_PATH"));
        assertNotNull(find(player, "🚨  2026-03-01 10:00:00"));
        VideoView view = Screen.all(player, VideoView.class).get(0);
        assertEquals(video.getAbsolutePath(), shadowOf(view).getVideoPath());
        // The host's part: the player has read the file.
        shadowOf(view).getOnPreparedListener().onPrepared(null);
        assertTrue(view.isPlaying());
    }

    @Test
    public void missingOrEmptyVideoIsNotPlayed() throws Exception {
        incident("2026-03-01 10:00:00", "2026-03-01 10:00:20", false).delete();
        Activity a = open();
        tap(a, "▶  FULL VIDEO");
        assertEquals("Video file not found:\ndashcam_20260301_100000.mp4", ShadowToast.getTextOfLatestToast());
        write("dashcam_20260301_100000.mp4", "");
        tap(a, "▶  FULL VIDEO");
        assertEquals("Video file is empty (recording may have failed)", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void extractWritesTheClipAndOffersIt() throws Exception {
        File video = incident("2026-03-01 10:00:00", "2026-03-01 10:00:20", false);
        log("20260301", "Bad Driver Started: 2026-03-01 10:01:00  (10s buffer applied)",
                "Bad Driver Stopped: 2026-03-01 10:01:15");
        // The host's part: the video's track, as the platform's extractor would read it.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getAbsolutePath()), format, new byte[1000]);
        Activity a = open();
        tap(a, "✂  EXTRACT CLIP");
        Screen.waitUntil(() -> find(a, "▶  PLAY CLIP") != null);

        File clip = new File(dashcamDir(), "incident_20260301_100100_000.mp4");
        assertEquals(1000, clip.length());
        assertTrue(find(a, "SHARE CLIP").isEnabled());
    }

    /**
     * Robolectric's extractor with timed samples: one every 500 ms up to 10 s, each a sync sample
     * for audio and every tenth for video.
     */
    @Implements(MediaExtractor.class)
    public static class TimedExtractor extends ShadowMediaExtractor {
        private int track = -1;
        private long timeUs;

        private long syncEveryUs() {
            return getTrackFormat(track).getString(MediaFormat.KEY_MIME).startsWith("video/") ? 5_000_000 : 500_000;
        }

        @Implementation @Override protected void selectTrack(int index) { track = index; timeUs = 0; }
        @Implementation @Override protected void unselectTrack(int index) { track = -1; }
        @Implementation protected void seekTo(long us, int mode) { timeUs = us / syncEveryUs() * syncEveryUs(); }
        @Implementation protected long getSampleTime() { return timeUs < 10_000_000 ? timeUs : -1; }
        @Implementation protected int getSampleFlags() { return timeUs % syncEveryUs() == 0 ? 1 : 0; }
        @Implementation @Override protected boolean advance() { timeUs += 500_000; return getSampleTime() >= 0; }

        @Implementation @Override protected int readSampleData(ByteBuffer buf, int offset) {
            if (getSampleTime() < 0) return -1;
            buf.put(offset, (byte) 1);
            return 1;
        }
    }

    /** Robolectric's muxer, noting the time of each sample written, by track. */
    @Implements(MediaMuxer.class)
    public static class MuxLog extends ShadowMediaMuxer {
        static final Map<Integer, List<Long>> times = new TreeMap<>();

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer buf, int offset,
                int size, long timeUs, int flags) {
            times.computeIfAbsent(track, t -> new ArrayList<>()).add(timeUs);
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, buf, offset, size, timeUs, flags);
        }
    }

    @Test
    @Config(shadows = {TimedExtractor.class, MuxLog.class})
    public void extractKeepsAudioAndVideoInStep() throws Exception {
        log("20260301", "Dashcam Recording Started: 2026-03-01 10:00:00",
                "Filename: dashcam_20260301_100000.mp4",
                "Bad Driver Started: 2026-03-01 10:00:06  (10s buffer applied)",
                "Bad Driver Stopped: 2026-03-01 10:00:08");
        DataSource video = DataSource.toDataSource(write("dashcam_20260301_100000.mp4", "full video").getAbsolutePath());
        ShadowMediaExtractor.addTrack(video, MediaFormat.createVideoFormat("video/avc", 1280, 720), new byte[1]);
        ShadowMediaExtractor.addTrack(video, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[1]);
        MuxLog.times.clear();
        Activity a = open();
        tap(a, "✂  EXTRACT CLIP");
        Screen.waitUntil(() -> find(a, "▶  PLAY CLIP") != null);

        // The clip begins at the video's keyframe at 5 s, so audio from 6 s to 8 s lies at 1 s to 3 s.
        assertEquals(7, MuxLog.times.get(0).size());
        assertEquals(3_000_000L, (long) MuxLog.times.get(0).get(6));
        assertEquals(List.of(1_000_000L, 1_500_000L, 2_000_000L, 2_500_000L, 3_000_000L), MuxLog.times.get(1));
    }

    @Test
    public void extractRefusesIncompleteOrImpossibleSpans() throws Exception {
        log("20260301", "Dashcam Recording Started: 2026-03-01 10:00:00",
                "Filename: dashcam_20260301_100000.mp4",
                "Bad Driver Started: 2026-03-01 09:00:00  (10s buffer applied)",
                "Bad Driver Stopped: 2026-03-01 09:30:00",
                "Bad Driver Started: 2026-03-01 10:05:00  (10s buffer applied)");
        write("dashcam_20260301_100000.mp4", "full video");
        Activity a = open();
        tap(a, "✂  EXTRACT CLIP");
        assertEquals("Cannot extract — missing: stopTime \n\nCheck log file for this incident",
                ShadowToast.getTextOfLatestToast());
        tap(a, "✂  EXTRACT CLIP", 1);
        assertEquals("Invalid time range", ShadowToast.getTextOfLatestToast());
        // Only the log and the video: no clip was written.
        assertEquals(2, dashcamDir().list().length);
    }

    @Test
    public void shareFullOffersTheVideoThroughTheFileProvider() throws Exception {
        File video = incident("2026-03-01 10:00:00", "2026-03-01 10:00:20", false);
        Activity a = open();
        tap(a, "SHARE FULL");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertEquals(Uri.parse("content://com.example.skndashcam.fileprovider/dashcam/" + video.getName()),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void shareClipUploadsClipAndGpsWithinTheLimit() throws Exception {
        File uploads = Files.createTempDirectory("uploads").toFile();
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/UploadServer.java", uploads.getPath()).redirectErrorStream(true).start();
        SSLSocketFactory platformTls = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier platformHosts = HttpsURLConnection.getDefaultHostnameVerifier();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            for (String line = ""; !line.startsWith("Upload stand-in listening"); line = out.readLine()) {
                assertNotNull("the upload stand-in did not start", line);
                if (line.startsWith("Certificate store")) trust(line.substring(line.indexOf("): ") + 3));
            }

            incident("2026-03-01 10:00:00", "2026-03-01 10:03:00", true);
            incident("2026-03-02 10:00:00", "2026-03-02 10:03:01", true);
            Activity a = open();
            tap(a, "SHARE CLIP");
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Clip too long for upload (3 min)"));
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());

            tap(a, "SHARE CLIP", 1);
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
            Screen.waitUntil(() -> find(a, "CLIP SHARED") != null);
            assertNotNull(find(a, "CLIP SHARED"));

            String[] saved = uploads.list();
            Arrays.sort(saved);
            assertEquals(2, saved.length);
            assertEquals("incident_20260301_100000_000.mp4", saved[0]);
            assertEquals("clip", read(new File(uploads, saved[0])));
            assertEquals("incident_20260301_100000_000_gps.txt", saved[1]);
            String gps = read(new File(uploads, saved[1]));
            assertTrue(gps.contains("Video File: incident_20260301_100000_000.mp4\n"));
            assertTrue(gps.contains("Start Location: 51.500000, -0.120000\n"));
            assertTrue(gps.contains("Duration: 3 min 0 sec\n"));
            // The upload left the process's certificate and hostname checks as they were.
            assertSame(platformHosts, HttpsURLConnection.getDefaultHostnameVerifier());
        } finally {
            server.destroy();
            HttpsURLConnection.setDefaultSSLSocketFactory(platformTls);
        }
    }

    /** The host's part: the stand-in's self-signed certificate becomes the one trusted. */
    private static void trust(String store) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) { keys.load(in, "stand-in".toCharArray()); }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    @Test
    public void deleteRemovesClipVideoAndTheIncidentFromTheLog() throws Exception {
        File kept = incident("2026-03-01 09:00:00", "2026-03-01 09:00:20", false);
        File video = incident("2026-03-01 10:00:00", "2026-03-01 10:00:20", true);
        Activity a = open();
        tap(a, "✕");
        confirm("DELETE");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(video.exists());
        // The day's other incident stays in its log and on the list.
        assertEquals(List.of("2026-03-01 09:00:00"), cards(a));
        String[] left = dashcamDir().list();
        Arrays.sort(left);
        assertEquals(List.of("BadDrivingIncidents_20260301.txt", kept.getName()), List.of(left));
    }

    @Test
    public void deleteAllRemovesAndCountsEveryFile() throws Exception {
        incident("2026-03-01 10:00:00", "2026-03-01 10:00:20", true);
        incident("2026-03-02 10:00:00", "2026-03-02 10:00:20", false);
        Activity a = open();
        tap(a, "DELETE ALL");
        confirm("DELETE ALL");
        Screen.waitUntil(() -> find(a, "No incidents found") != null);
        assertEquals("Deleted 5 file(s)", ShadowToast.getTextOfLatestToast());
        assertEquals(0, dashcamDir().list().length);
    }
}
