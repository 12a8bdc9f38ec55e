package com.example.skndashcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Reads and taps the app's screens the way a person would: by the texts shown on them. */
final class Screen {
    private Screen() {}

    /** The activity that the manifest's launcher intent resolves to, started and on screen. */
    static Activity launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.skndashcam");
        return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
    }

    /** The screen that the last tap on FROM started, checked to be TYPE, brought up with its intent. */
    static <T extends Activity> T opened(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The texts of every shown TextView and Button, in the order of the view tree. */
    static List<String> texts(Activity a) {
        List<String> texts = new ArrayList<>();
        for (TextView v : all(a, TextView.class))
            if (v.isShown()) texts.add(v.getText().toString());
        return texts;
    }

    /** Every view of the given type, shown or not, in the order of the view tree. */
    static <T extends View> List<T> all(Activity a, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(a.getWindow().getDecorView(), type, found);
        return found;
    }

    /** The shown views with this text, top first. */
    static List<TextView> withText(Activity a, String text) {
        List<TextView> found = new ArrayList<>();
        for (TextView v : all(a, TextView.class))
            if (v.isShown() && v.getText().toString().equals(text)) found.add(v);
        return found;
    }

    static TextView find(Activity a, String text) {
        List<TextView> found = withText(a, text);
        return found.isEmpty() ? null : found.get(0);
    }

    static void tap(Activity a, String text) {
        tap(a, text, 0);
    }

    /** Taps the nth shown view with this text, counting from 0, and runs what the tap posts. */
    static void tap(Activity a, String text, int nth) {
        List<TextView> found = withText(a, text);
        assertTrue("no \"" + text + "\" number " + nth + " on screen", found.size() > nth);
        found.get(nth).performClick();
        settle();
    }

    /** Runs what the main thread and every background looper have been handed. */
    static void settle() {
        for (int round = 0; round < 5; round++)
            for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
    }

    /** Lets the app's executor work, up to 30 s, running the main thread between looks. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The app's Dashcam folder, where recordings, clips and logs live. */
    static File dashcamDir() {
        // Each test has a files dir of its own, which FileProvider's static cache of roots
        // would not know.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Dashcam");
        dir.mkdirs();
        return dir;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), type, out);
    }
}
