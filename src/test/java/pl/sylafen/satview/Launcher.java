/*
 * Runs the app under Robolectric as a console program, not a check. It connects Wi-Fi, starts the
 * main screen, waits for frames, presses play and steps through one loop. print writes a status
 * line at each stage: view code, frames ready, seek position, image size, label and progress text.
 * The only assertion is that frames arrived.
 */
package pl.sylafen.satview;

import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.sylafen.satview.activities.ACT_ImageView;

/**
 * The app's host for start.sh (not a test): Robolectric plays the device with Wi-Fi connected,
 * starts the launcher activity, lets the main screen load its frames and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        AppDriver.connect("WIFI");
        ACT_ImageView main = AppDriver.startMain();
        SeekBar seekBar = main.findViewById(R.id.seekBar);
        ImageView image = main.findViewById(R.id.ivcanvas_images);
        TextView progress = main.findViewById(R.id.updater_num_of_frames);
        // A one-element array lets the lambda keep the last progress text, so a loading line is
        // printed only when that text changes, not on every poll.
        String[] shown = {""};
        boolean loaded = AppDriver.idleUntil(() -> {
            if (!shown[0].equals(progress.getText().toString())) {
                shown[0] = progress.getText().toString();
                print(main, "loading");
            }
            return seekBar.getMax() > 0 && image.getDrawable() instanceof BitmapDrawable;
        });
        print(main, "loaded");
        assertTrue("no frames arrived from the image host", loaded);
        main.findViewById(R.id.play).performClick();
        // Runs max plus one steps, one per frame, each waiting the stored animation speed, or 500
        // ms when none is stored.
        for (int i = 0; i <= seekBar.getMax(); i++) {
            AppDriver.idle(Long.parseLong(AppDriver.app().prefs.getString("pref_animation_speed", "500")));
            print(main, "playing");
        }
    }

    private static void print(ACT_ImageView main, String state) {
        SatViewApp app = AppDriver.app();
        SeekBar seekBar = main.findViewById(R.id.seekBar);
        ImageView image = main.findViewById(R.id.ivcanvas_images);
        TextView label = main.findViewById(R.id.image_region_and_time);
        TextView frames = main.findViewById(R.id.updater_num_of_frames);
        TextView speed = main.findViewById(R.id.updater_speed);
        String picture = image.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() + "x" + ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight()
                : "none";
        // Frames ready is the seek bar maximum plus one, since the bar starts at 0. The label text
        // is printed only while it is visible.
        System.out.printf("[%s] view %s | frames ready %d | seek bar %d/%d | image %s | label %s | progress '%s %s'%n",
                state, app.getViewCode(), seekBar.getMax() + 1, seekBar.getProgress(), seekBar.getMax(), picture,
                label.getVisibility() == View.VISIBLE ? "'" + label.getText() + "'" : "(hidden in settings)",
                frames.getText(), speed.getText());
    }
}
