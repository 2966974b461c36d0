/*
 * Robolectric tests of the app's start. They check that the bundled images.json is copied into the
 * cache and replaced only by a fetched copy with a higher version that parses. A changed version
 * flag clears cached frames and the config, while the saved view survives and is validated. A
 * location reported at start is written to last.location and read back on the next start. The test
 * calls app().onCreate() again to simulate a new start of the same process.
 */
package pl.sylafen.satview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pl.sylafen.satview.AppDriver.*;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: bundled and fetched config, first run of a version, last view, location. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Reads a cache file as text, for comparison with expected contents.
     */
    static String cached(String name) throws Exception {
        return new String(Files.readAllBytes(new File(app().cache.GetCachePath(), name).toPath()));
    }

    static String bundled() throws Exception {
        return new String(app().getAssets().open("images.json").readAllBytes());
    }

    @Test
    public void bundledConfigIsCopiedAndOnlyAHigherFetchedVersionIsKept() throws Exception {
        // A fresh start leaves the cache copy identical to the bundled asset, version 1, with two
        // continents.
        assertEquals(bundled(), cached("images.json"));
        assertEquals(2, app().cp.GetContinents().length);
        assertEquals(1, app().cp.GetVersion());

        try (ImageHost host = new ImageHost()) {
            // fetched once a day: the start has fetched today already
            app().cp.RetrieveConfig(false, null);
            // There is no completion signal when nothing is fetched, so the test idles the main
            // looper, sleeps and idles again to give any fetch the chance to reach the host.
            idle(100);
            Thread.sleep(300);
            idle(100);
            assertTrue(host.requests.isEmpty());

            // Only the version field is changed, so the fetched config differs from the bundled
            // one solely by being newer.
            String newer = bundled().replace("\"version\": 1", "\"version\": 2");
            host.put("images.json", newer.getBytes());
            boolean[] updated = {false};
            app().cp.RetrieveConfig(true, () -> updated[0] = true);
            assertTrue(idleUntil(() -> updated[0]));
            assertEquals(2, app().cp.GetVersion());
            // The stored copy is the fetched text with its newlines removed.
            assertEquals(newer.replace("\n", ""), cached("images.json"));

            // First the bundled version 1 is offered, which is lower than the current 2, and then
            // truncated JSON. For both the callback must not run, since it would reset updated[0]
            // to false, and the version must stay 2.
            for (String refused : new String[]{bundled(), "{\"version\": 3, "}) {
                host.put("images.json", refused.getBytes());
                int asked = host.requests.size();
                app().cp.RetrieveConfig(true, () -> updated[0] = false);
                // Waits until the refused config has actually been requested before checking the
                // result.
                assertTrue(idleUntil(() -> host.requests.size() > asked));
                idle(100);
                Thread.sleep(300);
                idle(100);
                assertTrue(updated[0]);
                assertEquals(2, app().cp.GetVersion());
            }
        }
    }

    @Test
    public void newVersionCodeClearsTheCacheAndTheLastViewIsRestored() throws Exception {
        // The name has the hex-and-date shape of a cached frame, so clearing the cache must remove
        // it.
        File frame = new File(app().cache.GetCachePath(), "ABC_202612170000.png");
        File config = new File(app().cache.GetCachePath(), "images.json");
        Files.write(config.toPath(), "{}".getBytes());
        assertTrue(frame.createNewFile());
        app().prefs.edit().putString("pref_last_image_options", "eu,pl,visual,cities").commit();

        // same version code: nothing cleared
        app().onCreate();
        assertTrue(frame.exists());
        assertEquals("{}", cached("images.json"));
        assertEquals("eu,pl,visual,cities", app().getViewCode());

        // The stored flag differs from the value onCreate writes, which the next assertion shows
        // is 48. This counts as a first run: frames are deleted and the config is restored from
        // the asset. The two-field view "af,af" is rejected.
        app().prefs.edit().putInt("app_flag_first_run", 47).putString("pref_last_image_options", "af,af").commit();
        app().onCreate();
        assertFalse(frame.exists());
        assertEquals(bundled(), cached("images.json"));
        assertEquals(48, app().prefs.getInt("app_flag_first_run", 0));
        // fewer than three fields leave the view as it was
        assertEquals("eu,pl,visual,cities", app().getViewCode());
    }

    @Test
    public void locationAskedAtStartIsSavedAndReadOnTheNextStart() throws Exception {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        app().onCreate();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLongitude(21.0);
        here.setLatitude(52.25);
        shadowOf(lm).simulateLocation(here);
        idle(100);
        // The location is saved as "longitude:latitude".
        assertEquals("21.0:52.25", cached("last.location"));

        app().onCreate();
        assertTrue(app().uloc.isReady());
        assertEquals(21.0, app().uloc.lon, 0);
        assertEquals(52.25, app().uloc.lat, 0);

        // A semicolon instead of a colon makes the file unreadable, so a new UserLocation built on
        // it is not ready.
        Files.write(new File(app().cache.GetCachePath(), "last.location").toPath(), "21.0;52.25".getBytes());
        assertFalse(new UserLocation(app().cache.GetCachePath()).isReady());
    }
}
