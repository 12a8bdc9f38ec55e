/*
 * Builds an about screen entirely in code, with no layout resource: a black vertical column
 * holding a fixed title bar, a scrollable body of HTML explanatory text and contact details, and a
 * full-width back button. The body sits in a weighted ScrollView, so the title and button stay on
 * screen while only the text scrolls. The back button finishes the activity, returning to
 * whichever screen launched it.
 */
package com.example.skndashcam;

import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(Color.BLACK);

        TextView titleText = new TextView(this);
        titleText.setText("About Bad Driver");
        titleText.setTextSize(22);
        titleText.setTextColor(Color.WHITE);
        titleText.setGravity(android.view.Gravity.CENTER);
        titleText.setPadding(20, 20, 20, 20);
        titleText.setBackgroundColor(0xFF222222);

        ScrollView scroll = new ScrollView(this);
        // Height 0 with weight 1 makes the ScrollView take exactly the space left after the title
        // and button are measured; with WRAP_CONTENT a long body could push the back button off
        // screen.
        LinearLayout.LayoutParams scrollP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0);
        scrollP.weight = 1;
        scroll.setLayoutParams(scrollP);

        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(30, 30, 30, 30);

        TextView mainText = new TextView(this);
        // FROM_HTML_MODE_LEGACY turns each br tag into a line break and each anchor into a URL
        // span; passing the raw string instead would show the tags literally.
        mainText.setText(android.text.Html.fromHtml(
            "Bad Driver collects and curates real dash‐cam footage that exposes unsafe driving using our web site " +
            "<a href=\"https://roadwatch.example\">roadwatch.example</a><br><br>" +
            "Our goal is to improve road safety by sharing clear, educational examples of risky behaviour and its consequences. " +
            "Dashcam clips that illustrate Bad Driving will be shared with Police and other interested authorities.<br><br>" +
            "In partnership with the Bad Driver Dash Cam app, submissions to roadwatch.example are verified and include GPS, location, and timestamp data.<br><br>" +
            "BY USING THIS APP AND SHARING CLIPS, YOU AGREE that your incident footage and GPS data will be automatically uploaded to the Bad Driver database for road safety education purposes.<br><br>" +
            "By using this app you agree to the Terms that are on the roadwatch.example web site at:<br>" +
            "<a href=\"https://roadwatch.example/terms.html\">https://roadwatch.example/terms.html</a>",
            android.text.Html.FROM_HTML_MODE_LEGACY
        ));
        mainText.setTextSize(15);
        mainText.setTextColor(Color.LTGRAY);
        // Adds 6 pixels of extra space per line, while the multiplier of 1 keeps the normal line
        // height.
        mainText.setLineSpacing(6, 1);
        // Without LinkMovementMethod the URL spans are drawn in link colour but taps on them do
        // nothing.
        mainText.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
        mainText.setLinkTextColor(0xFF00BFFF);

        TextView contactTitle = new TextView(this);
        contactTitle.setText("Contact Us");
        contactTitle.setTextSize(18);
        contactTitle.setTextColor(Color.WHITE);
        // A null typeface keeps the default font family and only applies the bold style.
        contactTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams ctP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ctP.setMargins(0, 30, 0, 10);
        contactTitle.setLayoutParams(ctP);

        TextView contactText = new TextView(this);
        // Plain text rather than HTML, so the blank line comes from the two newlines and the
        // address is not made clickable.
        contactText.setText("If you have dash‐cam footage useful for education or any questions about the platform, email Administration:\n\nadmin@roadwatch.example");
        contactText.setTextSize(15);
        contactText.setTextColor(Color.LTGRAY);
        contactText.setLineSpacing(6, 1);

        contentLayout.addView(mainText);
        contentLayout.addView(contactTitle);
        contentLayout.addView(contactText);
        // A ScrollView takes only one direct child, so the three text views are grouped in
        // contentLayout first.
        scroll.addView(contentLayout);

        Button backBtn = new Button(this);
        backBtn.setText("BACK");
        backBtn.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams backP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backP.setMargins(15, 10, 15, 15);
        backBtn.setLayoutParams(backP);

        // The add order sets the vertical order: title on top, scrolling body in the middle,
        // button at the bottom.
        mainLayout.addView(titleText);
        mainLayout.addView(scroll);
        mainLayout.addView(backBtn);
        setContentView(mainLayout);
    }
}
