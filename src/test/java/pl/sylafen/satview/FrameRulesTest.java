/*
 * Checks two rules beneath the animation. A FrameHolder that keeps three frames is given four
 * bitmaps out of time order. It must play only the newest three, oldest first, and wrap around,
 * and once destroyed it must answer false to Next, Seek and isLast. Cache.clearCache with a cutoff
 * stamp must delete the stamped frame images older than that stamp. With null it must delete every
 * png, while the json, location and log files stay.
 */
package pl.sylafen.satview;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules under the animation: frame order and time, and what clearing the cache removes. */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {

    @Test
    public void framesKeepTheNewestOldestFirstWithTheirTime() {
        // A set-up Activity from Robolectric is passed to the ProgressIndicator that the holder is
        // built with.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        FrameHolder fh = new FrameHolder(3, new ProgressIndicator(AppDriver.app(), screen, false));
        // One 2x2 bitmap is shared by every frame, so only the stamps differ and the test checks
        // order and labels, not pixels.
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // out of order, across a month's end, one more than the holder keeps
        for (String date : new String[]{"202612312350", "202701010010", "202612312340", "202701010000"}) {
            fh.SetBitmap(date, bitmap);
        }
        StringBuilder played = new StringBuilder();
        // Four calls to Next on three kept frames: the first three walk oldest to newest and the
        // fourth wraps to the oldest again, which is why the first label appears twice.
        for (int i = 0; i < 4; i++) {
            assertTrue(fh.Next());
            played.append(fh.GetTime()).append(' ');
        }
        // The stamp ending 2340 is the oldest of the four, so it is the one dropped beyond
        // capacity. The remaining three follow full-stamp order across the year change, although
        // the label shows only day, month, hour and minute.
        assertEquals("31:12:23:50 01:01:00:00 01:01:00:10 31:12:23:50 ", played.toString());
        fh.Destroy();
        // The || short-circuits, so Seek and isLast are called only if the earlier calls returned
        // false, which the assertion requires anyway.
        assertFalse(fh.Next() || fh.Seek(0) || fh.isLast());
    }

    @Test
    public void clearingTheCacheRemovesOlderFramesAndKeepsTheAppsFiles() throws Exception {
        Cache cache = AppDriver.app().cache;
        File dir = new File(cache.GetCachePath());
        // Empties the cache folder first, so the listings compared below hold only the seven files
        // made here.
        for (String name : dir.list()) new File(dir, name).delete();
        for (String name : new String[]{"A1_202612170000.png", "B2_202612170030.png", "C3.png",
                "images.json", "favs.json", "last.location", "satview.log"}) {
            assertTrue(new File(dir, name).createNewFile());
        }

        // A1, stamped 0000, is older than the cutoff and goes, while B2, stamped exactly at the
        // cutoff, stays, so equal stamps are kept. C3.png has no stamp and is left, as are the
        // non-png files.
        cache.clearCache("202612170030");
        String[] left = dir.list();
        // dir.list gives no defined order, so the names are sorted before the string compare.
        Arrays.sort(left);
        assertEquals("[B2_202612170030.png, C3.png, favs.json, images.json, last.location, satview.log]", Arrays.toString(left));

        // A null cutoff removes every png that is left, stamped or not, and keeps the four app
        // files.
        cache.clearCache(null);
        left = dir.list();
        Arrays.sort(left);
        assertEquals("[favs.json, images.json, last.location, satview.log]", Arrays.toString(left));
    }
}
