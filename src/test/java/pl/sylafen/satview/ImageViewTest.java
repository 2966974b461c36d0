/*
 * Drives the main screen ACT_ImageView through AppDriver against a fresh ImageHost per test,
 * connected over Wi-Fi unless a test switches. offer fills the host with frames of region eu.
 * startLoaded starts the screen and waits until the seek bar has a range and the canvas shows a
 * bitmap. Each test then checks which files were requested, which frames and pixels are shown, and
 * how play, pause, seeking, pinch zoom and back behave. It also checks what the auto-update,
 * mobile-data, full-screen, beep and vibrate settings change.
 */
package pl.sylafen.satview;

import static org.junit.Assert.*;
import static pl.sylafen.satview.AppDriver.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.sylafen.satview.activities.ACT_ImageView;

/** The main screen as the app starts it: frames, playback, zoom, full screen and ads. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewTest {
    /**
     * Fill for the parts of overlay images that must not cover the layer below. It is nearly
     * transparent pure green, distinct from every colour the tests look for.
     */
    static final int BACKGROUND = 0x0100FF00;
    ImageHost host;

    @Before
    public void setUp() throws Exception {
        host = new ImageHost();
        connect("WIFI");
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Visual frames of region eu at the given dates: a blue image and a red top-half overlay. */
    void offer(String... dates) throws Exception {
        // Each date gets a blue visual image and an all-background lightning overlay. country and
        // cities are written once, without a date, as layers shared by every frame.
        for (String date : dates) {
            host.put("eu/visual/" + date + ".png", png(Color.BLUE, Color.BLUE));
            host.put("eu/lightnings/" + date + ".png", png(BACKGROUND, BACKGROUND));
        }
        host.put("eu/country.png", png(BACKGROUND, BACKGROUND));
        host.put("eu/cities.png", png(Color.RED, BACKGROUND));
    }

    static Bitmap shown(ACT_ImageView main) {
        // The casts assume the canvas already holds a BitmapDrawable, so call this only after
        // startLoaded or an equal wait.
        return ((BitmapDrawable) ((TouchImageView) main.findViewById(R.id.ivcanvas_images)).getDrawable()).getBitmap();
    }

    static ACT_ImageView startLoaded() throws Exception {
        ACT_ImageView main = startMain();
        SeekBar seekBar = main.findViewById(R.id.seekBar);
        // A seek bar range alone is not enough: the canvas must also hold a bitmap before pixels
        // are inspected. idleUntil returning false fails with the message.
        assertTrue("frames loaded", idleUntil(() -> seekBar.getMax() > 0
                && ((TouchImageView) main.findViewById(R.id.ivcanvas_images)).getDrawable() instanceof BitmapDrawable));
        return main;
    }

    @Test
    public void buildsTheNewestFramesAtTheTypeSize() throws Exception {
        offer("202612170010", "202612170015", "202612170020", "202612170025", "202612170030", "202612170035");
        app().prefs.edit().putBoolean("pref_animation_show_region_and_time", true).apply();
        ACT_ImageView main = startLoaded();

        // maxframes 5 less one: the newest four of six, the oldest of them shown first
        assertEquals(4, app().getFramesCount());
        // The seek bar runs from 0 to frame count minus one, so four frames give a maximum of 3
        // and start at 0.
        assertEquals(3, ((SeekBar) main.findViewById(R.id.seekBar)).getMax());
        assertEquals(0, ((SeekBar) main.findViewById(R.id.seekBar)).getProgress());
        String label = ((TextView) main.findViewById(R.id.image_region_and_time)).getText().toString();
        // The six dates run from minute 10 to 35, and the newest four are 20, 25, 30 and 35. The
        // first shown is the oldest of these, so the label ends in :20 and begins with the
        // region's name.
        assertTrue(label, label.startsWith("Europe ") && label.endsWith(":20"));
        Bitmap frame = shown(main);
        // The width and height asserted for frames of the visual type.
        assertEquals(320, frame.getWidth());
        assertEquals(240, frame.getHeight());
        // layers merged in index order, the overlays' background erased
        assertEquals(Color.RED, frame.getPixel(10, 10));
        assertEquals(Color.BLUE, frame.getPixel(10, 230));
        // Minute 15 is one of the two oldest dates, outside the four kept, so it must never be
        // downloaded.
        assertFalse(host.requests.contains("/eu/visual/202612170015.png"));
        // a static layer is fetched once for every frame
        assertEquals(1, host.requests.stream().filter("/eu/cities.png"::equals).count());
    }

    @Test
    public void fewerListedDatesThanFramesShrinkTheAnimation() throws Exception {
        offer("202612170010", "202612170015");
        ACT_ImageView main = startLoaded();
        // Two listed dates give two frames, so the seek bar runs 0 to 1.
        assertEquals(1, ((SeekBar) main.findViewById(R.id.seekBar)).getMax());
    }

    @Test
    public void theEndOfLoadingBeepsAndVibratesPerSettings() throws Exception {
        offer("202612170010", "202612170015");
        app().prefs.edit().putBoolean("pref_beep_on_load_complete", true).putBoolean("pref_vibe_on_load_complete", true).apply();
        startLoaded();
        android.app.NotificationManager notifications = (android.app.NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.os.Vibrator vibrator = (android.os.Vibrator) app().getSystemService(android.content.Context.VIBRATOR_SERVICE);
        // Vibration is polled because it may come after loading ends. Then exactly one
        // notification is expected, with an icon and a registered channel, and a 250 ms buzz.
        assertTrue(idleUntil(() -> org.robolectric.Shadows.shadowOf(vibrator).getMilliseconds() > 0));
        assertEquals(1, org.robolectric.Shadows.shadowOf(notifications).size());
        android.app.Notification beep = org.robolectric.Shadows.shadowOf(notifications).getAllNotifications().get(0);
        assertNotNull(beep.getSmallIcon());
        assertNotNull(notifications.getNotificationChannel(beep.getChannelId()));
        assertEquals(250, org.robolectric.Shadows.shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void clockDatesWhenTheTypeHasNoListing() throws Exception {
        // Fixes the default zone, so the file names formatted below and any time derived from the
        // default zone agree.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // The stored options select region eu and type forecast with the cities overlay;
        // loadImageOptions applies them before the screen starts.
        app().prefs.edit().putString("pref_last_image_options", "eu,eu,forecast,cities").apply();
        app().loadImageOptions();
        long hour = 3600000L;
        // Rounds the current time down to the hour, so the eight files cover the next eight whole
        // hours. No folder page lists them.
        long next = System.currentTimeMillis() / hour * hour;
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMddHHmm");
        for (int i = 1; i <= 8; i++) {
            host.put("eu/forecast/" + f.format(new java.util.Date(next + i * hour)) + ".png", png(Color.GRAY, Color.GRAY));
        }
        ACT_ImageView main = startLoaded();
        // Eight hourly files are offered but six frames are expected, a seek bar maximum of 5.
        assertEquals(5, ((SeekBar) main.findViewById(R.id.seekBar)).getMax());
        assertEquals(Color.GRAY, shown(main).getPixel(0, 0));
        // The forecast folder's listing is never requested, because the dates come from the clock.
        assertFalse(host.requests.contains("/eu/forecast/"));
    }

    @Test
    public void newFramesArriveByAutoUpdateOnlyWhenItIsOn() throws Exception {
        offer("202612170010", "202612170015");
        app().prefs.edit().putBoolean("pref_auto_load_images", false).apply();
        app().updateStartupDefaults();
        startLoaded();
        // Sixteen minutes of idle time pass. The real sleep gives the server thread time to record
        // any late request.
        idle(16 * 60 * 1000);
        Thread.sleep(500);
        // With auto-load off, the eu/visual listing is fetched only once, at start.
        assertEquals(1, host.requests.stream().filter("/eu/visual/"::equals).count());

        app().prefs.edit().putBoolean("pref_auto_load_images", true).apply();
        app().updateStartupDefaults();
        app().prefs.edit().putBoolean("pref_animation_show_region_and_time", true).apply();
        ACT_ImageView main = startLoaded();
        // A third date is offered after the second start, and the 16-minute idle gives auto update
        // room to fetch it.
        offer("202612170020");
        idle(16 * 60 * 1000);
        TextView label = main.findViewById(R.id.image_region_and_time);
        main.findViewById(R.id.play).performClick();
        // the holder keeps its two frames, now the newest two
        assertTrue(idleUntil(() -> label.getText().toString().endsWith(":20")));
        // Still two frames: the holder drops the oldest for the new one.
        assertEquals(1, ((SeekBar) main.findViewById(R.id.seekBar)).getMax());
    }

    @Test
    public void playAndPauseMoveAndStopTheFrames() throws Exception {
        offer("202612170010", "202612170015", "202612170020");
        ACT_ImageView main = startLoaded();
        SeekBar seekBar = main.findViewById(R.id.seekBar);
        // Without play, a second of idle time leaves the first frame on screen.
        idle(1000);
        assertEquals(0, seekBar.getProgress());

        main.findViewById(R.id.play).performClick();
        // 510 ms covers the first step at the default 500 ms speed; after that progress moves one
        // frame per 500 ms.
        idle(510);
        assertEquals(1, seekBar.getProgress());
        idle(500);
        assertEquals(2, seekBar.getProgress());

        // The second click pauses, and two more seconds leave progress on the last frame reached.
        main.findViewById(R.id.play).performClick();
        idle(2000);
        assertEquals(2, seekBar.getProgress());
    }

    @Test
    public void seekingOrPlayingBeforeTheFirstFrameKeepsLoadingAndPlaying() throws Exception {
        offer("202612170010", "202612170015", "202612170020");
        // startMain without waiting, so the touches below arrive before any frame exists.
        ACT_ImageView main = startMain();
        SeekBar seekBar = main.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener touch = org.robolectric.Shadows.shadowOf(seekBar).getOnSeekBarChangeListener();
        // A touch start and stop on the seek bar during loading must not stop it. The wait needs
        // both a bitmap and app().updating to be false.
        touch.onStartTrackingTouch(seekBar);
        touch.onStopTrackingTouch(seekBar);
        assertTrue(idleUntil(() -> ((TouchImageView) main.findViewById(R.id.ivcanvas_images)).getDrawable() instanceof BitmapDrawable
                && !app().updating));

        // A second screen starts after the first finished loading. Play must reach the last frame,
        // 2, and wrap to 0 one step later.
        ACT_ImageView second = startMain();
        SeekBar bar = second.findViewById(R.id.seekBar);
        second.findViewById(R.id.play).performClick();
        assertTrue(idleUntil(() -> bar.getProgress() == 2));
        idle(510);
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void aStoppedDownloadCanBeAskedForAgain() throws Exception {
        FileDownloader fd = new FileDownloader(app(), null);
        String src = "http://localhost:8642/eu/visual/202612170010.png";
        String dst = app().cache.GetCachePath() + "/%CRC%_202612170010.png";
        assertTrue(fd.Download(src, dst));
        // A second request for the same source and destination is refused while the first is
        // active.
        assertFalse(fd.Download(src, dst));
        fd.StopDownloading();
        // After StopDownloading the same request is accepted again. It is polled because stopping
        // may take effect later.
        assertTrue(idleUntil(() -> fd.Download(src, dst)));
    }

    @Test
    public void pinchZoomsAndBackResetsTheZoomFirst() throws Exception {
        offer("202612170010", "202612170015");
        ACT_ImageView main = startLoaded();
        TouchImageView image = main.findViewById(R.id.ivcanvas_images);

        // The two fingers spread from 50 to 250 px apart.
        pinch(image, 50, 250);
        assertTrue(image.getCurrentZoom() > 1);

        // The first back press only resets zoom to 1 and keeps the screen; the second finishes it.
        main.onBackPressed();
        assertEquals(1f, image.getCurrentZoom(), 0f);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * Puts a first finger down at (150,150), then sends eleven events 20 ms apart. Step 0 adds the
     * second finger and later steps move both. Each finger sits half the current spread from
     * x=150: at step 5 of 50 to 250 the spread is 150, so the fingers are at 75 and 225.
     */
    static void pinch(TouchImageView view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 150, 0));
        for (int step = 0; step <= 10; step++) {
            float half = (from + (to - from) * step / 10) / 2;
            MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
            for (int i = 0; i < 2; i++) {
                at[i] = new MotionEvent.PointerCoords();
                at[i].x = 150 + (i == 0 ? -half : half);
                at[i].y = 150;
            }
            // Pointer index 1, shifted into the action, marks the second finger as the one going
            // down.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            view.onTouchEvent(MotionEvent.obtain(t, t + step * 20, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void fullScreenAtStartAndAdsRequested() throws Exception {
        app().prefs.edit().putBoolean("pref_auto_start_fullscreen", true).apply();
        app().updateStartupDefaults();
        ACT_ImageView main = startMain();
        // The full-screen window flag is set when the preference is on at start, and the banner's
        // ad request carries keywords.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(((AdView) main.findViewById(R.id.adView)).getRequest().getKeywords().size() > 0);
    }

    @Test
    public void mobileDataRefusedDownloadsNothing() throws Exception {
        offer("202612170010", "202612170015");
        // Mobile data with the allow-mobile setting at its default, false.
        connect("MOBILE");
        ACT_ImageView main = startMain();
        idleUntil(() -> host.requests.contains("/eu/visual/"));
        idle(2000);
        Thread.sleep(500);
        // Only the eu/visual listing is requested, no image is fetched, and the seek bar stays at
        // 0.
        assertEquals("[/eu/visual/]", host.requests.toString());
        assertEquals(0, ((SeekBar) main.findViewById(R.id.seekBar)).getMax());
    }
}
