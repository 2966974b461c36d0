/*
 * Checks the splash screen ACT_StartupView built through Robolectric. It checks the toast text for
 * each network and mobile-data setting, and that the main screen starts only after the wait, not
 * after back or when opened as about. It also checks that a long press on the version toggles
 * logging into satview.log in the cache folder.
 */
package pl.sylafen.satview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pl.sylafen.satview.AppDriver.*;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pl.sylafen.satview.activities.ACT_ImageView;
import pl.sylafen.satview.activities.ACT_StartupView;

/** The start screen: connection toast, the timed opening of the main screen, about, logging. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    static ACT_StartupView splash(Intent intent) {
        return Robolectric.buildActivity(ACT_StartupView.class, intent).setup().get();
    }

    @Test
    public void toastTellsTheConnection() {
        // Each row gives the network passed to connect (null for none), the allow-mobile setting
        // and the expected toast. Mobile data counts as a connection only when it is allowed.
        String[][] cases = {{"WIFI", "false", "Connected over Wi-Fi"},
                {"MOBILE", "true", "Connected over mobile data"},
                {"MOBILE", "false", "No connection: images cannot be downloaded"},
                {null, "true", "No connection: images cannot be downloaded"}};
        for (String[] c : cases) {
            connect(c[0]);
            app().prefs.edit().putBoolean("pref_allow_3g_connection", Boolean.parseBoolean(c[1])).apply();
            splash(new Intent());
            assertEquals(c[0] + " " + c[1], c[2], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void mainScreenOpensAfterTheWaitUnlessBackWasPressed() {
        connect("WIFI");
        ACT_StartupView shown = splash(new Intent());
        // Nothing has started at 400 ms and the main screen has started by 600 ms, so the wait
        // ends between them; the splash then finishes.
        idle(400);
        assertNull(shadowOf(shown).getNextStartedActivity());
        idle(200);
        assertEquals(ACT_ImageView.class.getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shown.isFinishing());

        ACT_StartupView left = splash(new Intent());
        // Back before the wait ends cancels the start.
        left.onBackPressed();
        idle(1000);
        assertNull(shadowOf(left).getNextStartedActivity());

        // A data Uri of "about" keeps the splash open as an about screen that neither starts the
        // main screen nor finishes.
        ACT_StartupView about = splash(new Intent().setData(Uri.parse("about")));
        idle(1000);
        assertNull(shadowOf(about).getNextStartedActivity());
        assertFalse(about.isFinishing());
    }

    @Test
    public void longPressOnTheVersionTogglesTheLog() throws Exception {
        File log = new File(app().cache.GetCachePath(), "satview.log");
        ACT_StartupView shown = splash(new Intent().setData(Uri.parse("about")));
        shown.findViewById(R.id.app_version_value).performLongClick();
        assertTrue(app().prefs.getBoolean("pref_logging", false));
        assertEquals("Logging is now on!", ShadowToast.getTextOfLatestToast());
        app().updateStartupDefaults();
        // With logging on, a later call writes its trace line to the log file.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("{APP}> updateStartupDefaults..."));

        shown.findViewById(R.id.app_version_value).performLongClick();
        assertFalse(app().prefs.getBoolean("pref_logging", true));
        // With logging off again, a further call must leave the log size unchanged.
        long size = log.length();
        app().updateStartupDefaults();
        assertEquals(size, log.length());
    }
}
