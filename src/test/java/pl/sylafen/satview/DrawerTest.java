/*
 * Robolectric tests of the main screen's drawer against a local ImageHost over a simulated Wi-Fi
 * connection. Each test starts the app as the launcher would, opens the drawer with the home
 * button, then finds rows by their rendered text and clicks them. They check the saved view string
 * "continent,region,type,layers", the requested image paths, the merged pixels on screen, the
 * logged analytics events, the favourites file and the window flags.
 */
package pl.sylafen.satview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pl.sylafen.satview.AppDriver.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import pl.sylafen.satview.activities.ACT_ImageView;
import pl.sylafen.satview.activities.ACT_Preferences;
import pl.sylafen.satview.config.ConfigFavoriteItem;
import pl.sylafen.satview.config.ConfigFavorites;

/** The main screen's drawer: choosers, favourites and options. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    ImageHost host;
    ACT_ImageView main;
    ListView drawer;

    @Before
    public void setUp() throws Exception {
        // The host serves each region one frame of the visual and lightnings types plus the static
        // borders and cities images. Only cities has a coloured half, red at the top, so the
        // merged pixel at (5, 5) shows whether cities is drawn.
        host = new ImageHost();
        connect("WIFI");
        for (String region : new String[]{"eu", "pl"}) {
            host.put(region + "/visual/202612170010.png", png(Color.BLUE, Color.BLUE));
            host.put(region + "/lightnings/202612170010.png", png(ImageViewTest.BACKGROUND, ImageViewTest.BACKGROUND));
            host.put(region + "/country.png", png(ImageViewTest.BACKGROUND, ImageViewTest.BACKGROUND));
            host.put(region + "/cities.png", png(Color.RED, ImageViewTest.BACKGROUND));
        }
        main = startMain();
        drawer = main.findViewById(R.id.drawer);
        // The drawer opens through the action bar's home item, as a user would open it.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(View.VISIBLE, drawer.getVisibility());
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** The texts of the drawer's rows, as their views show them. */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            rows.add(text(drawer.getAdapter().getView(i, null, drawer)));
        }
        return rows;
    }

    /**
     * Recursively joins the texts of nested TextViews in child order. Views that are neither text
     * nor groups contribute nothing.
     */
    static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /** A merged frame, not the transparent placeholder, is on the screen. */
    boolean frameShown() {
        // A frame counts as shown only when the view holds a bitmap and the shown image is 320
        // wide, which excludes the transparent placeholder.
        return ((TouchImageView) main.findViewById(R.id.ivcanvas_images)).getDrawable() instanceof BitmapDrawable
                && ImageViewTest.shown(main).getWidth() == 320;
    }

    void click(String row) {
        // Fails with the current row list when the text is missing, rather than clicking position
        // -1.
        int position = rows().indexOf(row);
        assertTrue(row + " in " + rows(), position >= 0);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
    }

    @Test
    public void choosersListTheConfigAndAChoiceChangesTheView() throws Exception {
        List<android.os.Bundle> events = FirebaseAnalytics.getInstance(app()).getEvents();
        // Events logged before this point are skipped, so only the choices made in this test are
        // compared.
        int before = events.size();
        click("Image type");
        assertEquals("[Visible, Forecast]", rows().toString());
        click("Forecast");
        // Choosing Forecast keeps continent, region and layers and changes only the type field.
        assertEquals("eu,eu,forecast,cities:lightnings:country", app().prefs.getString("pref_last_image_options", ""));

        click("Region");
        assertEquals("[Europe, Poland]", rows().toString());
        click("Poland");
        // Poland has no forecast: the default type, and the region's own saved options
        assertEquals("eu,pl,visual,cities:lightnings:country", app().prefs.getString("pref_last_image_options", ""));
        assertTrue(idleUntil(() -> host.requests.contains("/pl/visual/202612170010.png")));
        click("Image type");
        assertEquals("[Visible]", rows().toString());
        click("Visible");

        click("Region");
        // Europe gets back its own saved options, so the type returns to forecast.
        click("Europe");
        assertEquals("eu,eu,forecast,cities:lightnings:country", app().prefs.getString("pref_last_image_options", ""));

        click("Continent");
        assertEquals("[Europe, Africa]", rows().toString());
        click("Africa");
        assertEquals("af,af,visual,cities:lightnings:country", app().prefs.getString("pref_last_image_options", ""));
        // Only a request for the visual type's path is awaited for Africa.
        assertTrue(idleUntil(() -> host.requests.contains("/af/visual/")));

        List<String> chosen = new ArrayList<>();
        for (android.os.Bundle event : events.subList(before, events.size())) {
            chosen.add(event.getString(FirebaseAnalytics.Param.ITEM_CATEGORY) + " " + event.getString(FirebaseAnalytics.Param.ITEM_NAME));
        }
        // One event is logged per region or type choice, with the category and the name joined by
        // a space.
        assertEquals("[imagetype forecast, region eu,pl, imagetype visual, region eu,eu, region af,af]", chosen.toString());
    }

    @Test
    public void layerTogglingChangesTheMergedLayers() throws Exception {
        SeekBar seekBar = main.findViewById(R.id.seekBar);
        click("Layers");
        assertEquals("[Satellite image, Lightnings, Borders, Cities]", rows().toString());
        // A seek bar maximum of 0 means a single frame, and the test waits for it to be merged and
        // shown.
        assertTrue(idleUntil(() -> seekBar.getMax() == 0 && frameShown()));
        // The red top half of cities lies over the blue satellite image, so the pixel is red.
        assertEquals(Color.RED, ImageViewTest.shown(main).getPixel(5, 5));

        // Satellite image is not optional, so its click changes nothing.
        click("Satellite image");
        assertEquals("cities:lightnings:country", app().getCurrentImageLayers());
        click("Cities");
        // Layer codes are rebuilt in layer order once Cities is unchecked.
        assertEquals("lightnings:country", app().getCurrentImageLayers());
        assertEquals("eu,eu,visual,lightnings:country", app().prefs.getString("pref_last_image_options", ""));
        assertTrue(idleUntil(this::frameShown));
        // With cities off, the blue satellite image shows through the background-coloured layers.
        assertEquals(Color.BLUE, ImageViewTest.shown(main).getPixel(5, 5));
    }

    @Test
    public void favouritesAddOrderByUseApplyAndSurviveARestart() throws Exception {
        click("Add this view");
        assertTrue(rows().contains("Remove this view"));
        click("Region");
        click("Poland");
        click("Add this view");
        // Adding counts as one use and each click on a favourite as another, so the counts become
        // 3 and 2.
        click("eu,pl,visual,cities:lightnings:country");
        click("eu,eu,visual,cities:lightnings:country");
        click("eu,eu,visual,cities:lightnings:country");
        assertEquals("eu,eu,visual,cities:lightnings:country", app().getViewCode());
        assertTrue(idleUntil(() -> host.requests.stream().filter("/eu/visual/"::equals).count() >= 2));

        List<String> rows = rows();
        // The more-used favourite is listed first.
        assertTrue(rows.toString(), rows.indexOf("eu,eu,visual,cities:lightnings:country") < rows.indexOf("eu,pl,visual,cities:lightnings:country"));
        List<String> saved = new ArrayList<>();
        for (ConfigFavoriteItem item : new ConfigFavorites(app()).GetFavoriteItems()) saved.add(item.GetCode() + "=" + item.GetCount());
        assertEquals("[eu,eu,visual,cities:lightnings:country=3, eu,pl,visual,cities:lightnings:country=2]", saved.toString());

        // The current view is eu,eu, so the toggle removes that favourite and one favourite is
        // left saved.
        click("Remove this view");
        assertEquals(1, new ConfigFavorites(app()).GetFavoriteItems().length);
    }

    @Test
    public void refreshFullScreenAndSettings() throws Exception {
        assertTrue(idleUntil(this::frameShown));
        click("Refresh");
        // Refresh requests the visual path a second time without a restart of the screen.
        assertTrue(idleUntil(() -> host.requests.stream().filter("/eu/visual/"::equals).count() == 2));

        click("Full screen on/off");
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        click("Full screen on/off");
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        click("Settings");
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ACT_Preferences.class.getName(), settings.getComponent().getClassName());
        // The settings are changed before the result arrives, because onActivityResult reapplies
        // them only on RESULT_OK.
        app().prefs.edit().putBoolean("pref_auto_start_fullscreen", true)
                .putBoolean("pref_animation_show_region_and_time", true).apply();
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, new Intent());
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.image_region_and_time).getVisibility());
    }
}
