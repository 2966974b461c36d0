/*
 * Opens the settings screen ACT_Preferences under Robolectric. It checks each key's default
 * against the value the code reads, and the reset flow behind a confirm dialog. It also checks the
 * version entry, whose summary changes after a sixth tap fetches a newer config from ImageHost.
 * open builds the activity, lets queued work run and returns the fragment placed in the content
 * view.
 */
package pl.sylafen.satview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pl.sylafen.satview.AppDriver.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.sylafen.satview.activities.ACT_Preferences;

/** The settings screen: defaults, reset and the version line. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    static PreferenceFragment open() {
        ACT_Preferences screen = Robolectric.buildActivity(ACT_Preferences.class).setup().get();
        idle(100);
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void everyPreferenceOpensWithTheDefaultTheCodeReads() {
        // what the code reads when nothing is stored, and of which type
        Map<String, Object> defaults = new LinkedHashMap<>();
        defaults.put("pref_default_images_type", "visual");
        defaults.put("pref_images_count", "-1");
        defaults.put("pref_last_image_options", "eu,eu,visual,cities:lightnings:country");
        defaults.put("pref_animation_speed", "500");
        defaults.put("pref_loop_delay", "0");
        defaults.put("pref_auto_load_images", true);
        defaults.put("pref_allow_3g_connection", false);
        defaults.put("pref_animation_show_region_and_time", false);
        defaults.put("pref_auto_start_fullscreen", false);
        defaults.put("pref_beep_on_load_complete", false);
        defaults.put("pref_vibe_on_load_complete", false);
        defaults.put("pref_logging", false);
        // With readAgain false, the XML defaults are written to storage only where not applied
        // before. The fragment then shows them.
        PreferenceManager.setDefaultValues(app(), R.xml.preferences, false);
        PreferenceFragment fragment = open();
        for (Map.Entry<String, Object> d : defaults.entrySet()) {
            Preference p = fragment.findPreference(d.getKey());
            // Text preferences are compared as strings and every other key is cast to a checkbox
            // and compared as a Boolean, so each map value must match its preference's kind.
            Object shown = p instanceof EditTextPreference ? ((EditTextPreference) p).getText() : ((CheckBoxPreference) p).isChecked();
            assertEquals(d.getKey(), d.getValue(), shown);
        }
    }

    @Test
    public void resetAsksThenClearsCacheFavouritesConfigAndSettings() throws Exception {
        // A stamped frame, a favourite saved to favs.json and a changed speed give reset something
        // to clear.
        File frame = new File(app().cache.GetCachePath(), "ABC_202612170000.png");
        assertTrue(frame.createNewFile());
        app().cf.AddFavoriteItem("eu,pl,visual,");
        app().cf.SaveFavoriteItems();
        app().prefs.edit().putString("pref_animation_speed", "100").commit();

        PreferenceFragment fragment = open();
        Preference reset = fragment.findPreference("pref_reset_settings");
        reset.getOnPreferenceClickListener().onPreferenceClick(reset);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Checked before confirming: clicking the preference only opens the dialog.
        assertTrue(frame.exists());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);

        assertFalse(frame.exists());
        assertFalse(new File(app().cache.GetCachePath(), "favs.json").exists());
        assertEquals(0, app().cf.GetFavoriteItems().length);
        // The config provider again reports two continents after the reset.
        assertEquals(2, app().cp.GetContinents().length);
        // The key is removed, not merely set back to its default.
        assertFalse(app().prefs.contains("pref_animation_speed"));
        Activity screen = fragment.getActivity();
        // The screen closes with RESULT_OK for its caller.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void versionLineAndTheSixthTapRefetchesTheConfig() throws Exception {
        // Loads the config first, so its version is available for the summary.
        app().cp.GetContinents();
        PreferenceFragment fragment = open();
        Preference version = fragment.findPreference("pref_app_version");
        // base-20 of yyMMdd and the config version: 2612011 for 2026-12-01, version 1
        assertEquals("Version 1.48 (VINAO)", version.getSummary().toString());

        try (ImageHost host = new ImageHost()) {
            // The same config with its version raised from 1 to 2, so a refetch shows up in the
            // summary.
            host.put("images.json", AppStartTest.bundled().replace("\"version\": 1", "\"version\": 2").getBytes());
            // The first five taps must request nothing. The sleep between idles gives a stray
            // request time to reach the server before the list is checked.
            for (int tap = 1; tap <= 5; tap++) version.getOnPreferenceClickListener().onPreferenceClick(version);
            idle(100);
            Thread.sleep(300);
            idle(100);
            assertTrue(host.requests.isEmpty());
            version.getOnPreferenceClickListener().onPreferenceClick(version);
            // The sixth tap fetches the config, which completes later, so the summary is polled.
            assertTrue(idleUntil(() -> version.getSummary().toString().equals("Version 1.48 (VINAR)")));
        }
    }
}
