/*
 * Lists dashcam incidents read from the daily text logs in the app's external Dashcam folder, and
 * lets the user filter, play, cut, share, upload and delete them. onCreate builds the view tree in
 * code. loadIncidents then fills allIncidents from every matching log, and applyFilter redraws the
 * cards from that list. A successful extraction, upload, single delete or delete-all ends by
 * calling that same pair, so the screen is rebuilt from what is on disk. Extraction, uploads and
 * delete-all run on one single-thread executor, so they queue behind each other, and they post
 * their results back to the main thread. An incident's start time also names its extracted clip,
 * so one record always maps to one incident_*.mp4 path.
 */
package com.example.skndashcam;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreviewRecordingsActivity extends AppCompatActivity {

    private static final String TAG = "PreviewRecordings";
    /**
     * Preferences file and key holding the file names of clips whose upload finished, so the "CLIP
     * SHARED" label survives restarts.
     */
    private static final String PREFS_NAME = "shared_clips";
    private static final String SHARED_CLIPS_KEY = "shared_clip_files";
    /**
     * Parses every timestamp taken from log lines: dashcam start, incident start and incident
     * stop. It uses the device's default locale.
     */
    private static final SimpleDateFormat LOG_FMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Parses the yyyyMMdd part of a log file name into midnight of that day. findLogFile also uses
     * it to rebuild the name from a date.
     */
    private static final SimpleDateFormat FILE_DATE = new SimpleDateFormat("yyyyMMdd", Locale.US);

    /**
     * Holds the cards. applyFilter empties it and refills it on every call.
     */
    private LinearLayout recordingsContainer;
    private Button todayBtn, sevenDayBtn, allBtn;
    /**
     * One of "TODAY", "7DAYS" or "ALL". It is kept so that refreshes after an extract, upload or
     * delete redraw with the filter the user last chose.
     */
    private String currentFilter = "ALL";
    /**
     * Incidents in log order: files sorted by name, lines in file order. In the shown code it is
     * only rebuilt or read from main-thread callbacks.
     */
    private final ArrayList<IncidentRecord> allIncidents = new ArrayList<>();
    /**
     * Runs extraction, uploads and delete-all one at a time. shutdownNow in onDestroy drops any
     * tasks still queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts work from executor tasks back to the main thread, where toasts and view changes must
     * run.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    // Track which clips have been shared (local reference for quick checks)
    private Set<String> sharedClips;
    /**
     * Kept so the upload callback can persist sharedClips without looking the preferences up
     * again.
     */
    private SharedPreferences sharedPrefs;

    /**
     * One Started/Stopped pair from a log. All fields are raw text from the log. filename and
     * dashcamStartTime are the latest Filename and Dashcam lines seen before the Started line.
     * stopTime stays null when the log ends before a Stopped line. fileDate comes from the log's
     * file name and is null when that name does not parse.
     */
    private static class IncidentRecord {
        String filename;
        String dashcamStartTime;
        String startTime;
        String stopTime;
        String startLocation;
        String stopLocation;
        Date fileDate;
    }

    // ─────────────────────────────────────────────────────────────
    // LIFECYCLE
    // ─────────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Load shared clips tracking
        sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Android documents that the set returned by getStringSet must not be modified, so the
        // copy made on the next line is the one that later add calls change.
        sharedClips = sharedPrefs.getStringSet(SHARED_CLIPS_KEY, new HashSet<>());
        sharedClips = new HashSet<>(sharedClips); // Make it mutable copy

        // The root stacks the title, the filter row, a weighted scroll area and the back button
        // from top to bottom.
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(Color.BLACK);

        TextView titleText = new TextView(this);
        titleText.setText("Bad Driver Recordings");
        titleText.setTextSize(22);
        titleText.setTextColor(Color.WHITE);
        titleText.setGravity(Gravity.CENTER);
        titleText.setPadding(20, 20, 20, 20);
        titleText.setBackgroundColor(0xFF222222);

        LinearLayout filterRow = new LinearLayout(this);
        filterRow.setOrientation(LinearLayout.HORIZONTAL);
        filterRow.setPadding(15, 15, 15, 15);

        // The filter buttons get no background here; applyFilter colours them to mark the active
        // one.
        todayBtn    = filterBtn("TODAY",       () -> applyFilter("TODAY"));
        sevenDayBtn = filterBtn("LAST 7 DAYS", () -> applyFilter("7DAYS"));
        allBtn      = filterBtn("ALL",         () -> applyFilter("ALL"));

        // Each button takes an equal share of the row's width, with 6 px gaps between neighbours.
        lp3(todayBtn,    0, 6);
        lp3(sevenDayBtn, 6, 6);
        lp3(allBtn,      6, 6);
        
        // Add DELETE ALL button
        Button deleteAllBtn = filterBtn("DELETE ALL", () -> confirmDeleteAll());
        // applyFilter never touches this button, so it keeps its red background.
        deleteAllBtn.setBackgroundColor(0xFFAA0000); // Red color
        lp3(deleteAllBtn, 6, 0);
        
        filterRow.addView(todayBtn);
        filterRow.addView(sevenDayBtn);
        filterRow.addView(allBtn);
        filterRow.addView(deleteAllBtn);

        ScrollView scroll = new ScrollView(this);
        // A height of 0 with weight 1 makes the scroll area fill whatever height is left between
        // the filter row and the back button.
        LinearLayout.LayoutParams scrollP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0);
        scrollP.weight = 1f;
        scroll.setLayoutParams(scrollP);

        recordingsContainer = new LinearLayout(this);
        recordingsContainer.setOrientation(LinearLayout.VERTICAL);
        recordingsContainer.setPadding(15, 15, 15, 15);
        scroll.addView(recordingsContainer);

        Button backBtn = new Button(this);
        backBtn.setText("BACK");
        backBtn.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams backP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backP.setMargins(15, 10, 15, 15);
        backBtn.setLayoutParams(backP);

        mainLayout.addView(titleText);
        mainLayout.addView(filterRow);
        mainLayout.addView(scroll);
        mainLayout.addView(backBtn);
        setContentView(mainLayout);

        // applyFilter only reads allIncidents, so the logs must be loaded first.
        loadIncidents();
        applyFilter("ALL");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupts a running task and discards queued ones, such as extractions and uploads the
        // user started.
        executor.shutdownNow();
    }

    // ─────────────────────────────────────────────────────────────
    // LOG PARSING
    // ─────────────────────────────────────────────────────────────

    private void loadIncidents() {
        // Cleared first so that repeated refreshes rebuild the list instead of appending to it.
        allIncidents.clear();
        File dir = new File(getExternalFilesDir(null), "Dashcam");
        if (!dir.exists()) return;

        File[] logFiles = dir.listFiles(f ->
                f.getName().startsWith("BadDrivingIncidents_") && f.getName().endsWith(".txt"));
        // listFiles returns null when the folder cannot be read. Either way there is nothing to
        // show, and the list stays cleared.
        if (logFiles == null || logFiles.length == 0) return;

        // yyyyMMdd names sort in date order, so allIncidents ends up oldest first. applyFilter
        // reverses it for display.
        Arrays.sort(logFiles, (a, b) -> a.getName().compareTo(b.getName()));
        for (File logFile : logFiles) {
            // Strips the prefix and suffix, so "BadDrivingIncidents_yyyyMMdd.txt" leaves just the
            // yyyyMMdd digits.
            String datePart = logFile.getName()
                    .replace("BadDrivingIncidents_", "")
                    .replace(".txt", "");
            Date fileDate = null;
            // A log whose name does not parse is still read. Its records get a null fileDate,
            // which the TODAY filter hides and the 7DAYS filter shows.
            try { fileDate = FILE_DATE.parse(datePart); } catch (ParseException ignored) {}
            parseLogFile(logFile, fileDate);
        }
        Log.d(TAG, "Loaded " + allIncidents.size() + " incident(s) from " + logFiles.length + " log file(s)");
    }

    /**
     * Reads one log line by line as a small state machine. Filename and Dashcam lines set context
     * that the next Started line copies in. A Started line opens a record and a Stopped line
     * closes it and appends it. Location lines attach to whichever of those events came last. Any
     * exception is logged, and records added before it are kept.
     */
    private void parseLogFile(File logFile, Date fileDate) {
        try (BufferedReader br = new BufferedReader(new FileReader(logFile))) {
            String line;
            String currentFilename = null;
            String currentDashcamStart = null;
            IncidentRecord current = null;
            // Tracks the last event line so that a following Location line knows whether it is a
            // start or a stop location.
            String lastKeyword = null;

            while ((line = br.readLine()) != null) {
                // Lines are trimmed, so indentation in the log does not affect matching.
                line = line.trim();

                if (line.startsWith("Dashcam Recording Started: ")) {
                    currentDashcamStart = line.substring("Dashcam Recording Started: ".length()).trim();
                    // Setting this stops a Location line after a Dashcam line from being attached
                    // to any incident.
                    lastKeyword = "dashcam_start";
                    continue;
                }
                if (line.startsWith("Filename: ")) {
                    // A Filename line leaves lastKeyword unchanged, so a Location line after it
                    // still attaches to the preceding Started or Stopped event.
                    currentFilename = line.substring("Filename: ".length()).trim();
                    continue;
                }
                if (line.startsWith("Location: ")) {
                    String loc = line.substring("Location: ".length()).trim();
                    if ("Bad Driver Started".equals(lastKeyword) && current != null) {
                        current.startLocation = loc;
                    } else if ("Bad Driver Stopped".equals(lastKeyword) && !allIncidents.isEmpty()) {
                        // The Stopped line has already closed and added the incident.
                        allIncidents.get(allIncidents.size() - 1).stopLocation = loc;
                    }
                    continue;
                }
                // A second Started line before a Stopped replaces the open record. The earlier one
                // is never added.
                if (line.startsWith("Bad Driver Started: ")) {
                    String raw = line.substring("Bad Driver Started: ".length()).trim();
                    // Drops anything from the first '(' onward. For raw "A (B)", p is 2 and
                    // startTime becomes "A". A '(' at index 0 gives p 0, so the raw text is kept
                    // whole.
                    int p = raw.indexOf('(');
                    String startTime = (p > 0 ? raw.substring(0, p) : raw).trim();
                    current = new IncidentRecord();
                    current.filename = currentFilename;
                    current.dashcamStartTime = currentDashcamStart;
                    current.startTime = startTime;
                    current.fileDate = fileDate;
                    lastKeyword = "Bad Driver Started";
                    continue;
                }
                // A Stopped line with no open record is ignored. The stop text keeps any
                // parenthesised suffix, unlike the start text.
                if (line.startsWith("Bad Driver Stopped: ") && current != null) {
                    current.stopTime = line.substring("Bad Driver Stopped: ".length()).trim();
                    allIncidents.add(current);
                    current = null;
                    lastKeyword = "Bad Driver Stopped";
                    continue;
                }
            }
            // A record still open at end of file is kept only if a video file name is known. Its
            // stopTime stays null, so its card shows "not saved" and extraction refuses it.
            if (current != null && current.filename != null) allIncidents.add(current);
        } catch (Exception e) {
            Log.e(TAG, "parseLogFile: " + logFile.getName(), e);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // FILTER + RENDER CARDS
    // ─────────────────────────────────────────────────────────────

    private void applyFilter(String filter) {
        // Remembered so later refreshes can pass the same filter back in.
        currentFilter = filter;
        // Green marks the active filter; the other two are grey.
        todayBtn.setBackgroundColor(filter.equals("TODAY")  ? 0xFF4CAF50 : 0xFF555555);
        sevenDayBtn.setBackgroundColor(filter.equals("7DAYS") ? 0xFF4CAF50 : 0xFF555555);
        allBtn.setBackgroundColor(filter.equals("ALL")      ? 0xFF4CAF50 : 0xFF555555);

        recordingsContainer.removeAllViews();

        // Midnight at the start of today, in the device's time zone.
        Calendar todayStart = Calendar.getInstance();
        todayStart.set(Calendar.HOUR_OF_DAY, 0);
        todayStart.set(Calendar.MINUTE, 0);
        todayStart.set(Calendar.SECOND, 0);
        todayStart.set(Calendar.MILLISECOND, 0);

        // Going back 6 days gives a 7-day window that includes today. If today is day 10, the
        // window starts at midnight of day 4, covering days 4 to 10.
        Calendar sevenDaysStart = (Calendar) todayStart.clone();
        sevenDaysStart.add(Calendar.DAY_OF_YEAR, -6);

        ArrayList<IncidentRecord> visible = new ArrayList<>();
        for (IncidentRecord r : allIncidents) {
            if (filter.equals("ALL")) { visible.add(r); continue; }
            // A record with no parsed date appears under ALL and 7DAYS but never under TODAY.
            if (r.fileDate == null) { if (!filter.equals("TODAY")) visible.add(r); continue; }
            // fileDate is midnight of the log's day, so comparing it with these midnight
            // boundaries selects whole days. Logs dated in the future also pass.
            long fd = r.fileDate.getTime();
            if (filter.equals("TODAY")  && fd >= todayStart.getTimeInMillis())   visible.add(r);
            else if (filter.equals("7DAYS") && fd >= sevenDaysStart.getTimeInMillis()) visible.add(r);
        }

        if (visible.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("No incidents found");
            empty.setTextSize(16);
            empty.setTextColor(Color.LTGRAY);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(20, 60, 20, 60);
            recordingsContainer.addView(empty);
            return;
        }

        // Newest first. allIncidents is oldest first, so later logs, and later incidents within
        // one log, move to the top.
        Collections.reverse(visible);
        for (IncidentRecord r : visible) addCard(r);

        TextView count = new TextView(this);
        count.setText("Total: " + visible.size() + " incident(s)");
        count.setTextSize(12);
        count.setTextColor(Color.GRAY);
        count.setGravity(Gravity.CENTER);
        count.setPadding(20, 20, 20, 20);
        recordingsContainer.addView(count);
    }

    /**
     * Builds one card from a record. Its buttons capture r and the clip path computed here, so
     * every action acts on this record even after later refreshes.
     */
    private void addCard(IncidentRecord r) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(0xFF222222);
        card.setPadding(15, 15, 15, 15);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.setMargins(0, 0, 0, 15);
        card.setLayoutParams(cp);

        // ── header row with start time + delete button
        LinearLayout headerRow = new LinearLayout(this);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        // Zero width with weight 1 lets the time label take all spare width and pushes the delete
        // button to the right edge.
        TextView dateLabel = label("🚨  " + r.startTime, 15, Color.WHITE, 0);
        LinearLayout.LayoutParams dateLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT);
        dateLp.weight = 1f;
        dateLabel.setLayoutParams(dateLp);
        
        // Delete button on same row as timestamp
        Button deleteBtn = new Button(this);
        deleteBtn.setText("✕");
        deleteBtn.setTextSize(18);
        deleteBtn.setTextColor(Color.RED);
        deleteBtn.setBackgroundColor(Color.BLACK);
        deleteBtn.setPadding(20, 0, 20, 0);
        LinearLayout.LayoutParams delLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        delLp.setMargins(10, 0, 0, 0);
        deleteBtn.setLayoutParams(delLp);
        deleteBtn.setOnClickListener(v -> confirmDelete(r));
        
        headerRow.addView(dateLabel);
        headerRow.addView(deleteBtn);
        card.addView(headerRow);

        TextView spacer = new TextView(this);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 6));
        card.addView(spacer);

        // "unavailable" is treated as having no location, so no line is shown for it.
        if (r.startLocation != null && !r.startLocation.equals("unavailable"))
            card.addView(label("📍  " + r.startLocation, 11, 0xFF4CAF50, 4));

        String stopDisplay = (r.stopTime != null) ? r.stopTime : "not saved";
        card.addView(label("🛑  " + stopDisplay, 13, Color.LTGRAY, 4));

        if (r.stopLocation != null && !r.stopLocation.equals("unavailable"))
            card.addView(label("📍  " + r.stopLocation, 11, 0xFF4CAF50, 4));

        card.addView(label("⏱  " + buildDuration(r.startTime, r.stopTime), 12, 0xFFAAAAAA, 4));
        card.addView(label("📹  " + (r.filename != null ? r.filename : "unknown"), 11, 0xFF666666, 12));

        // extracted is fixed when the card is built: the clip must exist and be non-empty. The
        // button labels and share state only change when a refresh rebuilds the card.
        File existing = buildIncidentFile(r);
        final boolean extracted = (existing != null && existing.exists() && existing.length() > 0);

        // ── row 1: play + extract
        LinearLayout row1 = new LinearLayout(this);
        row1.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams r1p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        r1p.setMargins(0, 0, 0, 8);
        row1.setLayoutParams(r1p);

        Button playFull = new Button(this);
        playFull.setText("▶  FULL VIDEO");
        playFull.setTextSize(11);
        // resolveVideoFile shows its own toast and returns null when the video cannot be used, and
        // playFile then does nothing.
        playFull.setOnClickListener(v -> playFile(resolveVideoFile(r), r.startTime));
        lp2(playFull, 0, 6);

        Button extractBtn = new Button(this);
        extractBtn.setText(extracted ? "▶  PLAY CLIP" : "✂  EXTRACT CLIP");
        extractBtn.setTextSize(11);
        extractBtn.setBackgroundColor(extracted ? 0xFF1A6B1A : 0xFF8B4500);
        extractBtn.setTextColor(Color.WHITE);
        // Plays the existing clip, or starts extraction when no clip exists yet.
        extractBtn.setOnClickListener(v -> {
            if (extracted) playFile(existing, r.startTime);
            else extractClip(r, extractBtn);
        });
        lp2(extractBtn, 6, 0);

        row1.addView(playFull);
        row1.addView(extractBtn);

        // ── row 2: share buttons
        LinearLayout row2 = new LinearLayout(this);
        row2.setOrientation(LinearLayout.HORIZONTAL);

        Button shareFull = new Button(this);
        shareFull.setText("SHARE FULL");
        shareFull.setTextSize(11);
        shareFull.setOnClickListener(v -> shareFile(resolveVideoFile(r)));
        lp2(shareFull, 0, 6);

        Button shareClip = new Button(this);
        shareClip.setTextSize(11);
        // Sharing the clip is disabled and dimmed until an extracted clip exists.
        shareClip.setEnabled(extracted);
        shareClip.setAlpha(extracted ? 1.0f : 0.4f);
        
        // Check if this clip has been shared
        boolean alreadyShared = false;
        // Shared status is keyed by the clip's file name, not its full path.
        if (existing != null && extracted) {
            alreadyShared = sharedClips.contains(existing.getName());
        }
        
        shareClip.setText(alreadyShared ? "CLIP SHARED" : "SHARE CLIP");
        
        // Upload in background while sharing
        shareClip.setOnClickListener(v -> shareClipWithUpload(existing, r, shareClip));
        lp2(shareClip, 6, 0);

        row2.addView(shareFull);
        row2.addView(shareClip);

        card.addView(row1);
        card.addView(row2);
        recordingsContainer.addView(card);
    }

    // ─────────────────────────────────────────────────────────────
    // EXTRACT CLIP via MediaMuxer
    // ─────────────────────────────────────────────────────────────

    private void extractClip(IncidentRecord r, Button extractBtn) {
        Log.d(TAG, "Attempting extraction:");
        Log.d(TAG, "  filename: " + r.filename);
        Log.d(TAG, "  dashcamStartTime: " + r.dashcamStartTime);
        Log.d(TAG, "  startTime: " + r.startTime);
        Log.d(TAG, "  stopTime: " + r.stopTime);
        
        // Both timestamps are needed to place the clip inside the recording. A missing startTime
        // is caught below, because buildIncidentFile returns null for it.
        if (r.dashcamStartTime == null || r.stopTime == null) {
            String missing = "";
            if (r.dashcamStartTime == null) missing += "dashcamStartTime ";
            if (r.stopTime == null) missing += "stopTime ";
            Toast.makeText(this,
                    "Cannot extract — missing: " + missing + "\n\nCheck log file for this incident",
                    Toast.LENGTH_LONG).show();
            Log.e(TAG, "Missing timestamps: " + missing);
            return;
        }

        // Both helpers report their own failures or return silently, so a null here just ends the
        // attempt.
        File srcFile = resolveVideoFile(r);
        if (srcFile == null) return;

        File outFile = buildIncidentFile(r);
        if (outFile == null) return;

        long dashcamStartMs, incidentStartMs, incidentStopMs;
        try {
            dashcamStartMs  = LOG_FMT.parse(r.dashcamStartTime).getTime();
            incidentStartMs = LOG_FMT.parse(r.startTime).getTime();
            incidentStopMs  = LOG_FMT.parse(r.stopTime).getTime();
        } catch (ParseException e) {
            Toast.makeText(this, "Cannot parse timestamps", Toast.LENGTH_LONG).show();
            Log.e(TAG, "Parse error", e);
            return;
        }

        // Offsets into the recording in microseconds, the unit MediaExtractor uses. With the
        // dashcam started at 10:00:00, the incident starting at 10:01:30 and stopping at 10:02:10,
        // startUs is 90,000,000 and endUs is 130,000,000. A start before the dashcam start is
        // clamped to 0.
        long startUs = Math.max(0, (incidentStartMs - dashcamStartMs) * 1000L);
        long endUs   = (incidentStopMs - dashcamStartMs) * 1000L;
        // Rejects a stop at or before the start, including a stop that falls before the dashcam
        // start.
        if (endUs <= startUs) { Toast.makeText(this, "Invalid time range", Toast.LENGTH_LONG).show(); return; }

        // Used only for the message, and based on the incident times. In the example above it is
        // 40 s.
        long durationSec = (incidentStopMs - incidentStartMs) / 1000;
        // The dialog cannot be dismissed and the button is disabled, so a second extraction of the
        // same record cannot start while this one runs.
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Extracting " + durationSec + "s clip…");
        pd.setCancelable(false);
        pd.show();
        extractBtn.setEnabled(false);
        extractBtn.setText("Extracting…");

        // doExtract blocks on file I/O, so it runs on the executor. Its result comes back through
        // mainHandler because toasts and views need the main thread.
        executor.execute(() -> {
            String error = doExtract(srcFile, outFile, startUs, endUs);
            mainHandler.post(() -> {
                pd.dismiss();
                if (error == null) {
                    // Whole megabytes by integer division, so a 5,500,000-byte clip shows as 5 MB.
                    Toast.makeText(this, "✓ Clip saved: " + outFile.getName()
                            + "\n" + outFile.length() / 1024 / 1024 + " MB", Toast.LENGTH_LONG).show();
                    // Redraws the card so it now shows PLAY CLIP and an enabled SHARE CLIP.
                    loadIncidents();
                    applyFilter(currentFilter);
                } else {
                    Toast.makeText(this, "Extraction failed:\n" + error, Toast.LENGTH_LONG).show();
                    // On failure only the button is restored; the list is not reloaded.
                    extractBtn.setEnabled(true);
                    extractBtn.setText("✂  EXTRACT CLIP");
                }
            });
        });
    }

    /**
     * Copies compressed samples from src into a new MP4 without re-encoding. It returns null on
     * success, or an error text on failure.
     */
    private String doExtract(File src, File dst, long startUs, long endUs) {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(src.getAbsolutePath());
            Map<Integer, Integer> trackMap = new HashMap<>();
            muxer = new MediaMuxer(dst.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // Only video and audio tracks are copied. trackMap maps each source track index to the
            // muxer's track index.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat fmt = extractor.getTrackFormat(i);
                String mime = fmt.getString(MediaFormat.KEY_MIME);
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/")))
                    trackMap.put(i, muxer.addTrack(fmt));
            }
            // Returns before muxer.start; the finally block still releases both objects.
            if (trackMap.isEmpty()) return "No video/audio tracks found";
            // MediaMuxer requires every addTrack call to come before start.
            muxer.start();

            // One buffer is reused for every sample, so each sample must fit in 4 MiB.
            ByteBuffer buf = ByteBuffer.allocate(4 * 1024 * 1024);
            // Every track is rebased on the earliest sync sample at or before startUs among them,
            // so audio and video keep their offsets to each other.
            long clipStartUs = Long.MAX_VALUE;
            // First pass: each track is selected alone and seeked, to find the earliest
            // sync-sample time among them.
            for (int srcTrack : trackMap.keySet()) {
                extractor.selectTrack(srcTrack);
                extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                clipStartUs = Math.min(clipStartUs, extractor.getSampleTime());
                extractor.unselectTrack(srcTrack);
            }
            // Second pass: tracks are copied one after another, each seeked to the same start so
            // they share the clipStartUs base.
            for (Map.Entry<Integer, Integer> entry : trackMap.entrySet()) {
                int srcTrack = entry.getKey(), dstTrack = entry.getValue();
                extractor.selectTrack(srcTrack);
                extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                // For example, with startUs 90,000,000 and a video keyframe at 88,500,000, the
                // first video sample gets 0 and the samples at 90,000,000 get 1,500,000.
                long trackStartUs = clipStartUs;
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                while (true) {
                    buf.clear();
                    int size = extractor.readSampleData(buf, 0);
                    // A negative size means this track has no more samples.
                    if (size < 0) break;
                    long pts = extractor.getSampleTime();
                    // Stops at the first sample past endUs, so samples exactly at endUs are still
                    // written.
                    if (pts > endUs) break;
                    // Clamped so the muxer never receives a negative timestamp.
                    long relPts = Math.max(0, pts - trackStartUs);
                    info.offset = 0; info.size = size; info.presentationTimeUs = relPts;
                    // Copies the sample flags so sync-frame marks carry over to the output.
                    info.flags = extractor.getSampleFlags();
                    muxer.writeSampleData(dstTrack, buf, info);
                    extractor.advance();
                }
                extractor.unselectTrack(srcTrack);
            }
            // stop writes the file's final structure. Without it the output is not a complete MP4.
            muxer.stop();
            return null;
        } catch (Exception e) {
            Log.e(TAG, "doExtract", e);
            // Removes partial output, because addCard treats any existing non-empty clip file as
            // successfully extracted.
            if (dst.exists()) dst.delete();
            // A null message would read as success.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            // Both are released on every path. An exception from muxer.release is ignored so it
            // cannot replace the returned result.
            extractor.release();
            if (muxer != null) try { muxer.release(); } catch (Exception ignored) {}
        }
    }

    // ─────────────────────────────────────────────────────────────
    // PLAY
    // ─────────────────────────────────────────────────────────────

    private void playFile(File video, String incidentTime) {
        // A null video means resolveVideoFile has already shown the reason.
        if (video == null) return;
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        intent.putExtra("VIDEO_PATH", video.getAbsolutePath());
        // An empty string is sent instead of null when there is no incident time.
        intent.putExtra("INCIDENT_TIME", incidentTime != null ? incidentTime : "");
        startActivity(intent);
    }

    // ─────────────────────────────────────────────────────────────
    // SHARE
    // ─────────────────────────────────────────────────────────────

    private void shareFile(File video) {
        if (video == null || !video.exists()) {
            Toast.makeText(this, "File not available", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // The authority must match the FileProvider declared in the app manifest, or
            // getUriForFile throws and the catch below shows the error.
            Uri uri = FileProvider.getUriForFile(this,
                    "com.example.skndashcam.fileprovider", video);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("video/mp4");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the receiving app read the content URI without storage permission.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, "Share video"));
        } catch (Exception e) {
            Toast.makeText(this, "Error sharing: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // ─────────────────────────────────────────────────────────────
    // SHARE CLIP WITH BACKGROUND UPLOAD
    // ─────────────────────────────────────────────────────────────

    private void shareClipWithUpload(File video, IncidentRecord record, Button shareButton) {
        // Shares the clip and, unless it was already shared or is too long, uploads it in the
        // background at the same time.
        if (video == null || !video.exists()) {
            Toast.makeText(this, "Video file not available", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Check clip duration before upload
        try {
            // Get upload limit from settings (default: 3 minutes)
            SharedPreferences settingsPrefs = getSharedPreferences("dashcam_prefs", MODE_PRIVATE);
            // The limit is read on every tap, so a change in Settings applies straight away. For
            // example, 3 minutes gives 180 s.
            int uploadLimitMinutes = settingsPrefs.getInt("upload_limit_minutes", 3);
            int uploadLimitSeconds = uploadLimitMinutes * 60;
            
            // Calculate duration from start and stop times
            long startMs = LOG_FMT.parse(record.startTime).getTime();
            long stopMs = LOG_FMT.parse(record.stopTime).getTime();
            // Duration comes from the log times, not from the clip file. A 200 s incident with a
            // 3-minute limit exceeds 180 s and shows "(3 min)", because 200 / 60 is 3.
            long durationMs = stopMs - startMs;
            long durationSeconds = durationMs / 1000;
            
            if (durationSeconds > uploadLimitSeconds) {
                Toast.makeText(this, 
                    "Clip too long for upload (" + (durationSeconds / 60) + " min)\n" +
                    "Maximum upload length: " + uploadLimitMinutes + " minute" + (uploadLimitMinutes > 1 ? "s" : "") + "\n" +
                    "You can still share locally\n" +
                    "Change limit in Settings", 
                    Toast.LENGTH_LONG).show();
                Log.d(TAG, "Clip duration " + durationSeconds + "s exceeds " + uploadLimitMinutes + "min limit - skipping upload");
                
                // Still allow local share without upload
                shareFile(video);
                return;
            }
        } catch (ParseException e) {
            Log.e(TAG, "Error calculating clip duration", e);
            // Continue with upload if we can't calculate duration
        }
        
        // Check if already shared
        if (shareButton.getText().toString().equals("CLIP SHARED")) {
            Log.d(TAG, "Clip already shared - skipping upload");
            shareFile(video);
            
            // Show helpful message about navigation
            mainHandler.postDelayed(() -> {
                Toast.makeText(this, 
                    "⬅️ Tap BACK to return to recordings", 
                    Toast.LENGTH_LONG).show();
            }, 500);
            return;
        }
        
        // Captured now for use inside the background task.
        String filename = video.getName();
        
        // Start upload in background thread
        executor.execute(() -> {
            try {
                // Success means uploadIncident returned without throwing. Any exception leads to
                // the failure toast instead.
                BadDriverApiUploader uploader = new BadDriverApiUploader(this);
                uploader.uploadIncident(
                    record.startTime,
                    record.stopTime,
                    record.startLocation,
                    record.stopLocation,
                    video
                );
                
                // Mark as uploaded on success
                runOnUiThread(() -> {
                    // The set is only changed here on the main thread, then persisted so the label
                    // survives restarts.
                    sharedClips.add(filename);
                    sharedPrefs.edit().putStringSet(SHARED_CLIPS_KEY, sharedClips).apply();
                    Log.d(TAG, "Upload successful - saved as shared: " + filename);
                    
                    // Refresh to update button text
                    loadIncidents();
                    applyFilter(currentFilter);
                });
                
            } catch (Exception e) {
                Log.e(TAG, "Background upload failed", e);
                runOnUiThread(() -> {
                    Toast.makeText(this, "Upload failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
        });
        
        // Immediately open share dialog (don't wait for upload)
        shareFile(video);
        
        // Show helpful message after share dialog opens
        mainHandler.postDelayed(() -> {
            Toast.makeText(this, 
                "⬅️ Tap BACK to return to recordings", 
                Toast.LENGTH_LONG).show();
        }, 500);
    }

    // ─────────────────────────────────────────────────────────────
    // FILE HELPERS
    // ─────────────────────────────────────────────────────────────

    private File resolveVideoFile(IncidentRecord r) {
        // Each failure shows its own toast, so callers treat null as already reported.
        if (r.filename == null) {
            Toast.makeText(this, "No filename in log for this incident", Toast.LENGTH_LONG).show();
            return null;
        }
        File f = new File(getExternalFilesDir(null), "Dashcam/" + r.filename);
        if (!f.exists()) {
            Toast.makeText(this, "Video file not found:\n" + r.filename, Toast.LENGTH_LONG).show();
            return null;
        }
        // A zero-length video counts as unusable.
        if (f.length() == 0) {
            Toast.makeText(this, "Video file is empty (recording may have failed)", Toast.LENGTH_LONG).show();
            return null;
        }
        return f;
    }

    private File buildIncidentFile(IncidentRecord r) {
        // Without a start time there is no clip name, so callers treat the clip as absent.
        if (r.startTime == null) return null;
        try {
            Date startDate = LOG_FMT.parse(r.startTime);
            // Names the clip after the start time down to milliseconds. LOG_FMT carries no
            // milliseconds, so a start at 10:01:30 gives incident_<date>_100130_000.mp4. Two
            // incidents starting in the same second share one path.
            String ts = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(startDate);
            File dir = new File(getExternalFilesDir(null), "Dashcam");
            // Creates the folder as a side effect, even when the caller only checks whether the
            // clip exists.
            if (!dir.exists()) dir.mkdirs();
            return new File(dir, "incident_" + ts + ".mp4");
        } catch (ParseException e) { return null; }
    }

    // ─────────────────────────────────────────────────────────────
    // DELETE
    // ─────────────────────────────────────────────────────────────

    private void confirmDelete(IncidentRecord r) {
        // Nothing is deleted unless the user confirms in this dialog.
        new AlertDialog.Builder(this)
                .setTitle("Delete Recording")
                .setMessage("Delete entire recording session from " + r.startTime + "?\n\n"
                        + "This will permanently delete:\n"
                        + "• Full dashcam video\n"
                        + "• Extracted clip (if exists)\n"
                        + "• Log entry")
                .setPositiveButton("DELETE", (dialog, which) -> deleteIncidentOnUiThread(r))
                .setNegativeButton("CANCEL", null)
                .show();
    }

    /**
     * Runs file I/O on the main thread. Only this incident's lines leave the day's log, so every
     * other incident in that log stays in the list.
     */
    private void deleteIncidentOnUiThread(IncidentRecord r) {
        try {
            // Kept so the log can be checked for this file name after the video is gone.
            String deletedFilename = r.filename;
            
            // Delete extracted clip file
            File clipFile = buildIncidentFile(r);
            if (clipFile != null && clipFile.exists()) {
                boolean deleted = clipFile.delete();
                Log.d(TAG, "Deleted clip file: " + deleted);
            }

            // Delete full dashcam video
            File fullVideo = resolveVideoFileForDelete(r);
            if (fullVideo != null && fullVideo.exists()) {
                boolean deleted = fullVideo.delete();
                Log.d(TAG, "Deleted full video: " + deleted + " (" + fullVideo.getName() + ")");
            } else {
                Log.d(TAG, "Full video not found or already deleted: " + (r.filename != null ? r.filename : "null"));
            }

            // Remove the incident from the log file only if it references the deleted filename
            File logFile = findLogFile(r.fileDate);
            if (logFile != null && logFile.exists() && deletedFilename != null) {
                // The log is rewritten only when some line mentions the video's file name.
                if (logFileContainsFilename(logFile, deletedFilename)) {
                    removeIncidentFromLog(logFile, r);
                } else {
                    Log.d(TAG, "Log file doesn't contain deleted filename - keeping .txt: " + logFile.getName());
                }
            }

            // The refresh is posted 100 ms later, after the file changes above, and reloads every
            // log from disk.
            mainHandler.postDelayed(() -> {
                Toast.makeText(this, "Recording deleted", Toast.LENGTH_SHORT).show();
                loadIncidents();
                applyFilter(currentFilter);
            }, 100);
        } catch (Exception e) {
            Log.e(TAG, "Delete failed", e);
            Toast.makeText(this, "Delete failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A plain substring test on every line, not only Filename lines. A read error returns false,
     * which leaves the log untouched.
     */
    private boolean logFileContainsFilename(File logFile, String filename) {
        try {
            BufferedReader br = new BufferedReader(new FileReader(logFile));
            String line;
            boolean found = false;
            
            while ((line = br.readLine()) != null) {
                if (line.contains(filename)) {
                    found = true;
                    Log.d(TAG, "Found filename '" + filename + "' in log file");
                    break;
                }
            }
            
            br.close();
            return found;
            
        } catch (Exception e) {
            Log.e(TAG, "Error checking log file for filename", e);
            return false;
        }
    }

    /**
     * Same checks as resolveVideoFile but without toasts. A missing or zero-length file gives
     * null.
     */
    private File resolveVideoFileForDelete(IncidentRecord r) {
        if (r.filename == null) return null;
        File f = new File(getExternalFilesDir(null), "Dashcam/" + r.filename);
        if (!f.exists() || f.length() == 0) return null;
        return f;
    }

    // ─────────────────────────────────────────────────────────────
    // DELETE ALL
    // ─────────────────────────────────────────────────────────────

    private void confirmDeleteAll() {
        // Deletion starts only from the dialog's positive button.
        new AlertDialog.Builder(this)
                .setTitle("Delete All Recordings")
                .setMessage("This will permanently delete ALL files in local storage:\n\n"
                        + "• All dashcam videos (.mp4)\n"
                        + "• All extracted clips (.mp4)\n"
                        + "• All log files (.txt)\n\n"
                        + "This action cannot be undone!")
                .setPositiveButton("DELETE ALL", (dialog, which) -> deleteAllRecordings())
                .setNegativeButton("CANCEL", null)
                .show();
    }

    private void deleteAllRecordings() {
        // Runs on the executor, so it waits for any running extraction or upload to finish first.
        executor.execute(() -> {
            try {
                File dashcamDir = new File(getExternalFilesDir(null), "Dashcam");
                
                if (!dashcamDir.exists()) {
                    runOnUiThread(() -> Toast.makeText(this, "No files to delete", Toast.LENGTH_SHORT).show());
                    return;
                }
                
                // listFiles returns null when the folder cannot be read, which is reported like an
                // empty folder.
                File[] allFiles = dashcamDir.listFiles();
                
                if (allFiles == null || allFiles.length == 0) {
                    runOnUiThread(() -> Toast.makeText(this, "No files to delete", Toast.LENGTH_SHORT).show());
                    return;
                }
                
                int deletedCount = 0;
                // Delete ALL files (both .mp4 and .txt)
                for (File file : allFiles) {
                    // Deletes every regular file in the folder, whatever its extension. Subfolders
                    // are skipped, and only successful deletions are counted.
                    if (file.isFile() && file.delete()) {
                        deletedCount++;
                        Log.d(TAG, "Deleted: " + file.getName());
                    }
                }
                
                final int finalCount = deletedCount;
                
                // With the logs gone, loadIncidents leaves the list empty and the "No incidents
                // found" message appears.
                runOnUiThread(() -> {
                    Toast.makeText(this, "Deleted " + finalCount + " file(s)", Toast.LENGTH_SHORT).show();
                    loadIncidents();
                    applyFilter(currentFilter);
                });
                
            } catch (Exception e) {
                Log.e(TAG, "Delete all failed", e);
                runOnUiThread(() -> Toast.makeText(this, "Delete failed: " 
                        + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * Reads the whole log, drops each block running from a Started line matching the target's
     * start through its Stopped line and one Location line right after it, then rewrites the file.
     * Errors are only logged.
     */
    private void removeIncidentFromLog(File logFile, IncidentRecord target) {
        try {
            List<String> allLines = new ArrayList<>();
            BufferedReader br = new BufferedReader(new FileReader(logFile));
            String line;
            while ((line = br.readLine()) != null) allLines.add(line);
            br.close();

            List<String> newLines = new ArrayList<>();
            boolean skipMode = false;

            for (int i = 0; i < allLines.size(); i++) {
                String currentLine = allLines.get(i);

                if (currentLine.startsWith("Bad Driver Started:")) {
                    String timestamp = currentLine.replace("Bad Driver Started: ", "").trim();
                    // Uses a prefix match because the raw line may still carry the "(…)" suffix
                    // that parseLogFile stripped. Every block with a matching start is dropped.
                    if (timestamp.startsWith(target.startTime)) {
                        skipMode = true;
                        continue;
                    }
                }

                // The Stopped line ends the skipped block. When no Stopped line follows a match,
                // skipping continues to the end of the file.
                if (skipMode && currentLine.startsWith("Bad Driver Stopped:")) {
                    skipMode = false;
                    // Also drops the Location line right after Stopped, which parseLogFile treats
                    // as this incident's stop location.
                    if (i + 1 < allLines.size() && allLines.get(i + 1).startsWith("Location:")) i++;
                    continue;
                }

                if (!skipMode) newLines.add(currentLine);
            }

            // FileWriter without append replaces the file's contents, and each line is written
            // back ending in "\n".
            FileWriter writer = new FileWriter(logFile);
            for (String outputLine : newLines) writer.write(outputLine + "\n");
            writer.close();
            Log.d(TAG, "Removed incident from log file: " + logFile.getName());
        } catch (Exception e) {
            Log.e(TAG, "Failed to update log file", e);
        }
    }

    /**
     * Rebuilds the day's log name from a date. A null date makes FILE_DATE.format throw, which the
     * catch turns into null.
     */
    private File findLogFile(Date date) {
        try {
            // Convert Date to filename format: BadDrivingIncidents_yyyyMMdd.txt
            String dateStr = FILE_DATE.format(date);
            String filename = "BadDrivingIncidents_" + dateStr + ".txt";
            
            File logsDir = new File(getExternalFilesDir(null), "Dashcam");
            File logFile = new File(logsDir, filename);
            
            return logFile.exists() ? logFile : null;
        } catch (Exception e) {
            return null;
        }
    }

    // ─────────────────────────────────────────────────────────────
    // UI HELPERS
    // ─────────────────────────────────────────────────────────────

    private String buildDuration(String start, String stop) {
        // Turns two log timestamps into "M min SS sec". 40 s gives "0 min 40 sec" and 125 s gives
        // "2 min 05 sec". A negative gap shows as 0, and unparsable text shows "unknown duration".
        if (start == null || stop == null) return "unknown duration";
        try {
            long sec = (LOG_FMT.parse(stop).getTime() - LOG_FMT.parse(start).getTime()) / 1000;
            if (sec < 0) sec = 0;
            return String.format(Locale.US, "%d min %02d sec", sec / 60, sec % 60);
        } catch (Exception e) { return "unknown duration"; }
    }

    /**
     * bottomPad adds space only below the text; the other sides get no padding.
     */
    private TextView label(String text, int sizeSp, int color, int bottomPad) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(sizeSp);
        tv.setTextColor(color);
        tv.setPadding(0, 0, 0, bottomPad);
        return tv;
    }

    /**
     * No background is set here. Callers either let applyFilter colour the button or set one
     * themselves.
     */
    private Button filterBtn(String label, Runnable action) {
        Button b = new Button(this);
        b.setText(label);
        b.setTextColor(Color.WHITE);
        b.setTextSize(11);
        b.setOnClickListener(v -> action.run());
        return b;
    }

    /**
     * Gives the button an equal share of its row's width, with the given left and right margins in
     * pixels.
     */
    private void lp3(Button b, int l, int r) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.weight = 1f; p.setMargins(l, 0, r, 0); b.setLayoutParams(p);
    }

    /**
     * Identical to lp3; used for the two-button rows on each card.
     */
    private void lp2(Button b, int l, int r) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.weight = 1f; p.setMargins(l, 0, r, 0); b.setLayoutParams(p);
    }
}
