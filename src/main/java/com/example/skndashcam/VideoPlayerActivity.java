package com.example.skndashcam;

import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plays the video at the "VIDEO_PATH" extra, a full recording or an extracted clip, under the
 * "INCIDENT_TIME" extra, which PreviewRecordingsActivity sends empty when there is none.
 */
public class VideoPlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String videoPath    = getIntent().getStringExtra("VIDEO_PATH");
        String incidentTime = getIntent().getStringExtra("INCIDENT_TIME");

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(Color.BLACK);

        if (incidentTime != null && !incidentTime.isEmpty()) {
            TextView timeText = new TextView(this);
            timeText.setText("🚨  " + incidentTime);
            timeText.setTextSize(16);
            timeText.setTextColor(Color.WHITE);
            timeText.setGravity(android.view.Gravity.CENTER);
            timeText.setPadding(20, 20, 20, 20);
            timeText.setBackgroundColor(0xFF222222);
            mainLayout.addView(timeText);
        }

        // A zero height with weight 1 lets the video fill what the time and back button leave.
        VideoView videoView = new VideoView(this);
        LinearLayout.LayoutParams videoP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0);
        videoP.weight = 1;
        videoView.setLayoutParams(videoP);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        // Playback starts once the player has read the file.
        videoView.setOnPreparedListener(mp -> videoView.start());
        videoView.setVideoPath(videoPath);

        Button backBtn = new Button(this);
        backBtn.setText("BACK");
        backBtn.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams backP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backP.setMargins(15, 10, 15, 15);
        backBtn.setLayoutParams(backP);

        mainLayout.addView(videoView);
        mainLayout.addView(backBtn);
        setContentView(mainLayout);
    }
}
