/*
 * Runs a dashcam front end: it builds a start menu and a recording screen in code, gets runtime
 * permissions, and then drives a separate DashcamService only through intents with actions (start
 * recording, show preview, hide preview, stop). The flags dashcamStarted, previewVisible and
 * incidentMarked are shared between lifecycle callbacks, the TextureView listener and button
 * handlers, and decide which intents get sent. Each start, incident mark, incident save and stop
 * is appended to a per-day text log together with the latest known GPS position. Views such as
 * statusText, touchZone and previewView exist only after startDashcam has built the recording
 * screen.
 */
package com.example.skndashcam;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private static final String TAG      = "MainActivity";
    /**
     * Request code passed to requestPermissions and checked in onRequestPermissionsResult, so
     * results from any other request are ignored.
     */
    private static final int    REQ_PERMS = 101;

    // ── State ────────────────────────────────────────────────
    private boolean   dashcamStarted  = false;
    /**
     * True while the TextureView is shown; onResume, onPause, the surface callback and
     * saveIncident read it to decide whether the service should draw to the preview.
     */
    private boolean   previewVisible  = false;
    /**
     * Chooses between markIncident and saveIncident on each tap of the touch zone.
     */
    private boolean   incidentMarked  = false;
    /**
     * Set to ten seconds before the marking tap; here it is only used to build the logged start
     * time.
     */
    private long      incidentStartTime = 0;

    // ── GPS ──────────────────────────────────────────────────
    private LocationManager locationManager;
    /**
     * Null until a fix arrives or a cached fix is found; formatLocation then prints "unavailable"
     * instead of coordinates.
     */
    private Location        lastLocation;

    // ── UI refs ──────────────────────────────────────────────
    private LinearLayout startLayout;
    private Button       togglePreviewBtn;
    /**
     * Created only by createDashcamScreen, like previewView, touchLabel and touchZone below, so
     * these stay null until the dashcam has been started once.
     */
    private TextView     statusText;
    /**
     * Reassigned each time createStartScreen runs, so it always points at the label on the current
     * start screen.
     */
    private TextView     permStatusText;
    private TextureView  previewView;
    private TextView     touchLabel;
    private FrameLayout  touchZone;

    // ── Formatters ───────────────────────────────────────────
    private final SimpleDateFormat logFmt  =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Uses Locale.US so daily log file names keep ASCII digits whatever the device locale; logFmt
     * uses the default locale because its output only goes inside the log lines.
     */
    private final SimpleDateFormat dateFmt =
            new SimpleDateFormat("yyyyMMdd", Locale.US);

    /**
     * Both the GPS and the network provider feed this one listener, so lastLocation holds
     * whichever fix came in most recently, not the most accurate one.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override public void onLocationChanged(Location loc)            { lastLocation = loc; }
        @Override public void onProviderEnabled(String provider)         {}
        @Override public void onProviderDisabled(String provider)        {}
    };

    // ════════════════════════════════════════════════════════
    //  onCreate
    // ════════════════════════════════════════════════════════
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this activity is in the foreground, so the recording screen
        // does not time out.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Every launch starts on the menu screen; the recording screen is built only by
        // startDashcam.
        createStartScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with stopLocationUpdates in onPause, so the listener only receives fixes while
        // the activity is visible.
        startLocationUpdates();
        // Re-attach surface after screen-on if preview was visible
        if (dashcamStarted && previewVisible && previewView != null
                && previewView.isAvailable()) {
            // A surface handed over before pausing was withdrawn in onPause, so the current one
            // has to be sent again.
            sendPreviewSurfaceToService(previewView);
        }
    }

    @Override
    protected void onPause() {
        stopLocationUpdates();
        // Tells the service to stop drawing into the TextureView while the activity is off screen;
        // onResume sends the surface again.
        if (dashcamStarted && previewVisible) sendHidePreviewToService();
        super.onPause();
    }

    // ─── GPS ─────────────────────────────────────────────────
    private void startLocationUpdates() {
        // Returns quietly without fine location permission; onRequestPermissionsResult calls this
        // again once the user grants it.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        try {
            // GPS first (high accuracy), Network as fallback (WiFi/cell)
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // Asks for at most one update every 5000 ms and only after a move of 10 m or more,
                // then seeds lastLocation with the provider's cached fix.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, locationListener);
                Location l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (l != null) lastLocation = l;
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, locationListener);
                // The network provider's cached fix is used only when GPS gave none, so a GPS fix
                // is never replaced by a cached network one.
                if (lastLocation == null) {
                    Location l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (l != null) lastLocation = l;
                }
            }
        } catch (Exception e) { Log.e(TAG, "startLocationUpdates", e); }
    }

    private void stopLocationUpdates() {
        // Failures are swallowed so that pausing can never throw from here.
        try { locationManager.removeUpdates(locationListener); } catch (Exception ignored) {}
    }

    private String formatLocation() {
        if (lastLocation == null) return "unavailable";
        // Six decimals in Locale.US keeps a dot as the separator, for example latitude 1.5 and
        // longitude -2.25 become "1.500000, -2.250000".
        return String.format(Locale.US, "%.6f, %.6f",
                lastLocation.getLatitude(), lastLocation.getLongitude());
    }

    // ════════════════════════════════════════════════════════
    //  SCREEN 1 — Start
    // ════════════════════════════════════════════════════════
    private void createStartScreen() {
        // Builds the whole view tree in code and replaces the activity content; it runs at
        // creation and again after stopDashcam.
        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundColor(Color.BLACK);

        startLayout = new LinearLayout(this);
        startLayout.setOrientation(LinearLayout.VERTICAL);
        startLayout.setBackgroundColor(Color.BLACK);
        startLayout.setGravity(android.view.Gravity.CENTER);
        startLayout.setPadding(40, 40, 40, 40);
        RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        startLayout.setLayoutParams(mainLayoutParams);

        TextView titleText = new TextView(this);
        titleText.setText("Bad Driver Dashcam");
        titleText.setTextSize(28);
        titleText.setTextColor(Color.WHITE);
        titleText.setGravity(android.view.Gravity.CENTER);
        // lp gives the view full width, its own height and the given top and bottom margins, here
        // 0 and 30.
        lp(titleText, 0, 30);

        permStatusText = new TextView(this);
        permStatusText.setText("Ready to start!");
        permStatusText.setTextSize(14);
        permStatusText.setTextColor(Color.GREEN);
        permStatusText.setGravity(android.view.Gravity.CENTER);
        lp(permStatusText, 0, 50);

        TextView infoText = new TextView(this);
        infoText.setText("Continuous recording with 10-second buffer.\nCapture bad drivers on the road.");
        infoText.setTextSize(12);
        infoText.setTextColor(Color.LTGRAY);
        infoText.setGravity(android.view.Gravity.CENTER);
        lp(infoText, 0, 50);

        Button startBtn = new Button(this);
        startBtn.setText("START DASHCAM");
        startBtn.setTextSize(20);
        // The start button does not record directly; onStartClicked first checks permissions.
        startBtn.setOnClickListener(v -> onStartClicked());
        LinearLayout.LayoutParams startBtnP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        startBtnP.setMargins(0, 0, 0, 30);
        startBtn.setLayoutParams(startBtnP);

        View divider = new View(this);
        divider.setBackgroundColor(Color.DKGRAY);
        divider.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1));

        Button previewBtn = new Button(this);
        previewBtn.setText("PREVIEW RECORDINGS");
        previewBtn.setOnClickListener(v ->
                startActivity(new Intent(this, PreviewRecordingsActivity.class)));
        LinearLayout.LayoutParams secP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        secP.setMargins(0, 20, 0, 0);
        previewBtn.setLayoutParams(secP);

        Button settingsBtn = new Button(this);
        settingsBtn.setText("SETTINGS");
        settingsBtn.setOnClickListener(v ->
                startActivity(new Intent(this, SettingsActivity.class)));
        settingsBtn.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button aboutBtn = new Button(this);
        aboutBtn.setText("ABOUT");
        aboutBtn.setOnClickListener(v ->
                startActivity(new Intent(this, AboutActivity.class)));
        aboutBtn.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        startLayout.addView(titleText);
        startLayout.addView(permStatusText);
        startLayout.addView(infoText);
        startLayout.addView(startBtn);
        startLayout.addView(divider);
        startLayout.addView(previewBtn);
        startLayout.addView(settingsBtn);
        startLayout.addView(aboutBtn);

        // Floating X button — sits above startLayout (added after = drawn on top)
        Button closeBtn = new Button(this);
        closeBtn.setText("✕");
        closeBtn.setTextSize(24);
        closeBtn.setTextColor(Color.WHITE);
        closeBtn.setBackgroundColor(0xFF333333);
        closeBtn.setPadding(20, 10, 20, 10);
        // Reachable only from the start screen, so it closes the activity and removes it from
        // recents while dashcamStarted is false.
        closeBtn.setOnClickListener(v -> finishAndRemoveTask());
        RelativeLayout.LayoutParams closeBtnParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeBtnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // ALIGN_PARENT_END follows the layout direction, so in right-to-left layouts the button
        // moves to the left corner.
        closeBtnParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        closeBtnParams.setMargins(0, 20, 20, 0);
        closeBtn.setLayoutParams(closeBtnParams);

        root.addView(startLayout);
        root.addView(closeBtn);  // last = drawn on top of startLayout
        setContentView(root);
    }

    /**
     * When nothing is missing it starts at once; otherwise it shows the short names and asks the
     * system, and onRequestPermissionsResult continues from there.
     */
    private void onStartClicked() {
        ArrayList<String> missing = getMissingPermissions();
        if (missing.isEmpty()) {
            permStatusText.setText("✓ Starting dashcam...");
            permStatusText.setTextColor(Color.GREEN);
            startDashcam();
        } else {
            StringBuilder msg = new StringBuilder("Need permissions:\n");
            for (String p : missing)
                msg.append("• ").append(p.substring(p.lastIndexOf('.') + 1)).append("\n");
            permStatusText.setText(msg.toString().trim());
            permStatusText.setTextColor(Color.YELLOW);
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQ_PERMS);
        }
    }

    /**
     * Builds the required list for the running SDK and returns only the entries not yet granted;
     * an empty result means recording can start.
     */
    private ArrayList<String> getMissingPermissions() {
        ArrayList<String> all = new ArrayList<>();
        all.add(Manifest.permission.CAMERA);
        all.add(Manifest.permission.RECORD_AUDIO);
        all.add(Manifest.permission.ACCESS_FINE_LOCATION);
        // Storage permissions are only requested up to S_V2 (API 32); on API 30, for example, the
        // list has five entries before filtering.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            all.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            all.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // TIRAMISU (33) is the first level that has POST_NOTIFICATIONS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            all.add(Manifest.permission.POST_NOTIFICATIONS);
        ArrayList<String> missing = new ArrayList<>();
        for (String p : all)
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED)
                missing.add(p);
        return missing;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are ignored.
        if (requestCode != REQ_PERMS) return;

        ArrayList<String> denied = new ArrayList<>();
        // The arrays hold only the permissions asked for in this request, so ones granted earlier
        // are never counted as denied.
        for (int i = 0; i < permissions.length; i++)
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                denied.add(permissions[i].substring(permissions[i].lastIndexOf('.') + 1));

        if (denied.isEmpty()) {
            permStatusText.setText("✓ All permissions granted!");
            permStatusText.setTextColor(Color.GREEN);
            startLocationUpdates();
            // Starts the dashcam after 500 ms, so the green message shows briefly; startDashcam's
            // own guard stops a second start.
            new Handler().postDelayed(this::startDashcam, 500);
        } else {
            // GPS denied alone — not worth blocking recording, start without location
            boolean onlyLocation = denied.size() == 1 && denied.get(0).equals("ACCESS_FINE_LOCATION");
            if (onlyLocation) {
                permStatusText.setText("GPS unavailable — continuing without location");
                permStatusText.setTextColor(0xFFFFAA00);
                new Handler().postDelayed(this::startDashcam, 800);
            } else {
                StringBuilder msg = new StringBuilder("Still need:\n");
                for (String d : denied) msg.append("• ").append(d).append("\n");
                // Nothing is requested again here; the next tap on START runs onStartClicked,
                // which asks again for whatever is still missing.
                msg.append("\nTap START again to retry");
                permStatusText.setText(msg.toString().trim());
                permStatusText.setTextColor(Color.RED);
            }
        }
    }

    // ════════════════════════════════════════════════════════
    //  SCREEN 2 — Dashcam
    // ════════════════════════════════════════════════════════
    private void createDashcamScreen() {
        // Uses framework IDs text1 and widget_frame on the status bar and bottom strip, so the
        // touch zone's BELOW and ABOVE rules can fit it between them.
        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // Status bar (top)
        statusText = new TextView(this);
        statusText.setId(android.R.id.text1);
        statusText.setText("● RECORDING");
        statusText.setTextSize(15);
        statusText.setTextColor(Color.GREEN);
        statusText.setGravity(android.view.Gravity.CENTER);
        statusText.setBackgroundColor(0xFF222222);
        statusText.setPadding(16, 14, 16, 14);
        RelativeLayout.LayoutParams statusP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        statusP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        statusText.setLayoutParams(statusP);

        // Bottom button strip, anchored to bottom
        LinearLayout bottomStrip = new LinearLayout(this);
        bottomStrip.setId(android.R.id.widget_frame);
        bottomStrip.setOrientation(LinearLayout.HORIZONTAL);
        bottomStrip.setBackgroundColor(0xFF111111);
        bottomStrip.setPadding(12, 8, 12, 8);
        RelativeLayout.LayoutParams bottomP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        bottomP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomStrip.setLayoutParams(bottomP);

        // Show Dashcam toggle
        togglePreviewBtn = new Button(this);
        togglePreviewBtn.setText("SHOW DASHCAM");
        togglePreviewBtn.setTextSize(12);
        togglePreviewBtn.setOnClickListener(v -> togglePreview());
        LinearLayout.LayoutParams tpp = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Both buttons use width 0 and weight 1, so they split the strip equally apart from the
        // 8-pixel gap.
        tpp.weight = 1.0f;
        tpp.setMargins(0, 0, 8, 0);
        togglePreviewBtn.setLayoutParams(tpp);

        // Stop button
        Button stopBtn = new Button(this);
        stopBtn.setText("STOP DASHCAM");
        stopBtn.setTextSize(12);
        stopBtn.setTextColor(Color.WHITE);
        stopBtn.setBackgroundColor(0xFFCC0000);
        stopBtn.setOnClickListener(v -> stopDashcam());
        LinearLayout.LayoutParams stp = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT);
        stp.weight = 1.0f;
        stopBtn.setLayoutParams(stp);

        bottomStrip.addView(togglePreviewBtn);
        bottomStrip.addView(stopBtn);

        // Touch zone — fills the middle, handles tap-to-incident
        touchZone = new FrameLayout(this);
        touchZone.setBackgroundColor(Color.BLACK);
        // Neither the TextureView nor the label is made clickable, so taps on them pass through to
        // this listener.
        touchZone.setClickable(true);
        touchZone.setOnClickListener(v -> toggleIncident());
        RelativeLayout.LayoutParams tzP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        tzP.addRule(RelativeLayout.BELOW, android.R.id.text1);
        tzP.addRule(RelativeLayout.ABOVE, android.R.id.widget_frame);
        touchZone.setLayoutParams(tzP);

        // Preview texture (starts GONE)
        previewView = new TextureView(this);
        previewView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // While GONE the TextureView has no surface; once togglePreview shows it,
        // onSurfaceTextureAvailable sends the surface.
        previewView.setVisibility(View.GONE);
        previewView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture s, int w, int h) {
                // The surface can also be created while the preview is hidden; in that case it is
                // not handed to the service.
                if (previewVisible) sendPreviewSurfaceToService(previewView);
            }
            @Override public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture s, int w, int h) {}
            @Override public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture s) {
                // Returning true lets the TextureView release the SurfaceTexture itself once the
                // service has been told to stop drawing to it.
                sendHidePreviewToService(); return true;
            }
            @Override public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture s) {}
        });

        // Touch zone label (drawn on top of the preview)
        touchLabel = new TextView(this);
        touchLabel.setText("TAP ANYWHERE TO MARK BAD DRIVER");
        touchLabel.setTextSize(18);
        touchLabel.setTextColor(Color.GREEN);
        touchLabel.setGravity(android.view.Gravity.CENTER);
        touchLabel.setAlpha(0.85f);
        touchLabel.setTypeface(null, android.graphics.Typeface.BOLD);
        touchLabel.setPadding(20, 16, 20, 16);
        FrameLayout.LayoutParams labelP = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        labelP.gravity = android.view.Gravity.BOTTOM;
        touchLabel.setLayoutParams(labelP);

        // Order in touchZone: texture first (bottom), label on top
        touchZone.addView(previewView);
        touchZone.addView(touchLabel);

        root.addView(statusText);
        root.addView(bottomStrip);
        root.addView(touchZone);

        setContentView(root);
    }

    // ── Tap to mark / save incident ──────────────────────────
    private void toggleIncident() {
        // Taps alternate between the two states: the first marks an incident and the next one
        // saves it.
        if (!incidentMarked) markIncident();
        else                 saveIncident();
    }

    // ── Dashcam lifecycle ────────────────────────────────────
    private void startDashcam() {
        // Guards against a second start, for example when a delayed start from the permission
        // result runs after a manual one.
        if (dashcamStarted) return;

        // Each start gets a new file name made of "dashcam_" and a yyyyMMdd_HHmmss timestamp, so
        // two starts in the same second would get the same name.
        String ts       = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String filename = "dashcam_" + ts + ".mp4";
        String now      = logFmt.format(new Date());

        writeLog("Dashcam Recording Started: " + now);
        // Right after permissions are granted there may be no fix yet, and the log then reads
        // "Location: unavailable".
        writeLog("Location: " + formatLocation());
        writeLog("Filename: " + filename);

        // Start service in the foreground
        Intent si = new Intent(this, DashcamService.class);
        // The first intent has no action and only starts the service in the foreground; a separate
        // intent then carries the recording action and the file name.
        ContextCompat.startForegroundService(this, si);

        // Tell service to start recording into the given file
        Intent ri = new Intent(this, DashcamService.class);
        ri.setAction(DashcamService.ACTION_START_RECORDING);
        ri.putExtra(DashcamService.EXTRA_FILENAME, filename);
        startService(ri);

        // The flag is set before the screen is built, so onResume and onPause see the running
        // state from here on.
        dashcamStarted = true;
        createDashcamScreen();
    }

    // ── Preview toggle ───────────────────────────────────────
    private void togglePreview() {
        // Shows or hides the preview and keeps the button text, the label's alpha and the service
        // in step with previewVisible.
        if (!previewVisible) {
            previewVisible = true;
            previewView.setVisibility(View.VISIBLE);
            togglePreviewBtn.setText("HIDE DASHCAM");
            touchLabel.setAlpha(0.5f);
            // When the surface does not exist yet, the TextureView listener sends it once it is
            // created.
            if (previewView.isAvailable()) sendPreviewSurfaceToService(previewView);
        } else {
            previewVisible = false;
            previewView.setVisibility(View.GONE);
            togglePreviewBtn.setText("SHOW DASHCAM");
            touchLabel.setAlpha(0.85f);
            // Hiding always tells the service, whether or not a surface was ever sent.
            sendHidePreviewToService();
        }
    }

    // ── Incident marking — single tap leaves mark, second tap saves ──
    private void markIncident() {
        // Back-dates the mark by 10000 ms, so a tap at 12:00:30 logs a start time of 12:00:20.
        incidentStartTime = System.currentTimeMillis() - 10000; // 10 s buffer
        incidentMarked    = true;
        String timeStr = logFmt.format(new Date(incidentStartTime));

        writeLog("Bad Driver Started: " + timeStr + "  (10s buffer applied)");
        writeLog("Location: " + formatLocation());

        statusText.setText("● RECORDING  |  BAD DRIVER MARKED");
        statusText.setTextColor(Color.YELLOW);
        statusText.setBackgroundColor(0xFF2A1A00);

        // Tint red so user knows the mark was registered
        touchZone.setBackgroundColor(0xFF1A0000);
        touchLabel.setText("INCIDENT BEING RECORDED — TAP ANYWHERE TO SAVE");
        touchLabel.setTextColor(0xFFFF4444);

        Toast.makeText(this, "Bad driving marked — tap anywhere to save", Toast.LENGTH_SHORT).show();
    }

    private void saveIncident() {
        // Returns without logging when no incident is marked.
        if (!incidentMarked) return;

        String saveStr = logFmt.format(new Date());
        writeLog("Bad Driver Stopped: " + saveStr);
        writeLog("Location: " + formatLocation());

        incidentMarked = false;

        statusText.setText("● RECORDING");
        statusText.setTextColor(Color.GREEN);
        statusText.setBackgroundColor(0xFF222222);

        // Restore touchZone to normal idle state
        touchZone.setBackgroundColor(Color.BLACK);
        touchLabel.setText("TAP ANYWHERE TO MARK BAD DRIVER");
        touchLabel.setTextColor(Color.GREEN);
        // Restores the same alpha that togglePreview uses: 0.5 over a visible preview, 0.85
        // otherwise.
        touchLabel.setAlpha(previewVisible ? 0.5f : 0.85f);

        Toast.makeText(this, "Incident saved", Toast.LENGTH_SHORT).show();
    }

    // ── Stop ─────────────────────────────────────────────────
    private void stopDashcam() {
        writeLog("Dashcam Recording Stopped: " + logFmt.format(new Date()));
        // The separator line splits one recording session from the next in the shared daily log.
        writeLog("──────────────────────────");

        // The preview is withdrawn before the stop intent is sent.
        if (previewVisible) sendHidePreviewToService();

        Intent si = new Intent(this, DashcamService.class);
        si.setAction(DashcamService.ACTION_STOP_DASHCAM);
        startService(si);

        // All three flags are cleared, so the next start writes a new file and begins with the
        // preview hidden and no incident marked.
        dashcamStarted = false;
        previewVisible = false;
        incidentMarked = false;

        Toast.makeText(this, "Dashcam stopped.", Toast.LENGTH_SHORT).show();
        createStartScreen();
    }

    // ── Preview helpers ──────────────────────────────────────
    private void sendPreviewSurfaceToService(TextureView tv) {
        // Returns when the TextureView has no SurfaceTexture yet, and no intent is sent.
        android.graphics.SurfaceTexture st = tv.getSurfaceTexture();
        if (st == null) return;
        // Sets the buffer to 1280 by 720 before wrapping it in a Surface, which is passed to the
        // service as a Parcelable extra.
        st.setDefaultBufferSize(1280, 720);
        Surface surface = new Surface(st);
        Intent i = new Intent(this, DashcamService.class);
        i.setAction(DashcamService.ACTION_SHOW_PREVIEW);
        i.putExtra(DashcamService.EXTRA_PREVIEW_SURFACE, surface);
        startService(i);
        // Rewrites the status text to match incidentMarked.
        statusText.setText(incidentMarked ? "● RECORDING  |  BAD DRIVER MARKED" : "● RECORDING");
    }

    private void sendHidePreviewToService() {
        Intent i = new Intent(this, DashcamService.class);
        i.setAction(DashcamService.ACTION_HIDE_PREVIEW);
        startService(i);
    }

    // ── File logging ─────────────────────────────────────────
    private void writeLog(String line) {
        try {
            // Logs go to a Dashcam folder in the app's own external files directory, which is
            // created on first use.
            File dir = new File(getExternalFilesDir(null), "Dashcam");
            if (!dir.exists()) dir.mkdirs();
            // One file per calendar day, named BadDrivingIncidents_ plus the yyyyMMdd date; the
            // true flag makes each line append to it rather than overwrite it.
            String today = dateFmt.format(new Date());
            FileWriter fw = new FileWriter(
                    new File(dir, "BadDrivingIncidents_" + today + ".txt"), true);
            // The finally block closes the writer even when the write fails.
            try { fw.write(line + "\n"); } finally { fw.close(); }
            Log.d(TAG, "LOG: " + line);
        } catch (Exception e) { Log.e(TAG, "writeLog", e); }
    }

    // ── Layout helper ────────────────────────────────────────
    private void lp(TextView v, int topMargin, int bottomMargin) {
        // Full width, height of the content, and only vertical margins; the text views on the
        // start screen use it.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, topMargin, 0, bottomMargin);
        v.setLayoutParams(p);
    }
}
