/*
 * Main screen of the app. It builds one animation pipeline for the current view: a progress
 * indicator, a frame holder sized by the frame count, an image provider fed with the URL patterns
 * of the drawn layers, and a live animation. The animation and the provider share the frame
 * holder. A single ListView drawer swaps adapters between the main menu and the choosers. Any
 * choice of view, layer, favourite or settings saves the options, then tears the pipeline down and
 * builds it again.
 */
package pl.sylafen.satview.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.ads.InterstitialAd;

import java.util.Arrays;
import java.util.StringJoiner;

import pl.sylafen.satview.Constants;
import pl.sylafen.satview.FrameHolder;
import pl.sylafen.satview.ImageProvider;
import pl.sylafen.satview.ImageSets;
import pl.sylafen.satview.LiveAnimation;
import pl.sylafen.satview.ProgressIndicator;
import pl.sylafen.satview.R;
import pl.sylafen.satview.SatViewApp;
import pl.sylafen.satview.adapters.NavAdapter;
import pl.sylafen.satview.adapters.Nav_ContinentChooser_ArrayAdapter;
import pl.sylafen.satview.adapters.Nav_ImageLayerChooser_ArrayAdapter;
import pl.sylafen.satview.adapters.Nav_ImageTypeChooser_ArrayAdapter;
import pl.sylafen.satview.adapters.Nav_RegionChooser_ArrayAdapter;
import pl.sylafen.satview.adapters.objects.NavContinent;
import pl.sylafen.satview.adapters.objects.NavImageLayer;
import pl.sylafen.satview.adapters.objects.NavImageType;
import pl.sylafen.satview.adapters.objects.NavItem;
import pl.sylafen.satview.adapters.objects.NavRegion;
import pl.sylafen.satview.config.ConfigContinent;
import pl.sylafen.satview.config.ConfigFavoriteItem;
import pl.sylafen.satview.config.ConfigImageLayer;
import pl.sylafen.satview.config.ConfigImageType;
import pl.sylafen.satview.config.ConfigRegion;

/**
 * Main screen: plays the animation of the current view and offers, in a drawer opened from the
 * action bar, the choosers of the view, the favourites, refresh, full screen and settings.
 */
public class ACT_ImageView extends Activity {

    private static final int REQUEST_SETTINGS = 1;
    private static final String[] AD_KEYWORDS = {"weather", "satellite"};

    private SatViewApp app;
    private ProgressIndicator pi;
    private FrameHolder fh;
    private ImageProvider ip;
    private LiveAnimation la;
    private ImageButton play;
    private ListView drawer;
    private NavAdapter nav;
    private InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imageview);
        app = (SatViewApp) getApplication();
        // onDestroy sets this flag back to true, so it is false only while this screen exists.
        app.close = false;

        play = findViewById(R.id.play);
        // The button toggles the animation, and its icon is then redrawn from the resulting
        // running state.
        play.setOnClickListener(v -> {
            if (la.IsRunning()) la.Stop(); else la.Start();
            updatePlayButton();
        });

        drawer = findViewById(R.id.drawer);
        nav = new NavAdapter(this);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        Constants.showAd(this, findViewById(R.id.adView), AD_KEYWORDS);
        interstitial = new InterstitialAd(this);
        Constants.requestInterstitialAd(this, interstitial, AD_KEYWORDS);

        // Full-screen mode is applied before the first animation starts. The drawer is filled with
        // the main menu, although it stays hidden until the home button is pressed.
        applyFullScreenMode();
        startAnimation();
        showMenu();
    }

    @Override
    protected void onDestroy() {
        stopAnimation();
        app.close = true;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The menu is rebuilt before the drawer is toggled, so opening the drawer always shows
            // the main menu with the current favourites, never a chooser left from before.
            showMenu();
            drawer.setVisibility(drawer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back steps out one level at a time: from a chooser to the menu, from the menu to a
        // closed drawer, then from a zoomed image to the fitted one, and only after that to the
        // default handling.
        if (drawer.getVisibility() == View.VISIBLE) {
            if (drawer.getAdapter() != nav) showMenu();
            else drawer.setVisibility(View.GONE);
        } else if (la.isZoomOn()) {
            la.resetZoom();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an accepted settings screen reloads the startup defaults and rebuilds the pipeline,
        // because settings such as full screen and the region-and-time overlay are read only when
        // the screen starts.
        if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_OK) {
            app.updateStartupDefaults();
            applyFullScreenMode();
            restartAnimation();
            showMenu();
        }
    }

    /**
     * A new indicator, holder, provider and animation are created on every call, so stopAnimation
     * must run first on a restart. Otherwise the previous set keeps running.
     */
    private void startAnimation() {
        ConfigImageType type = app.cp.GetImageType(app.getCurrentContinent(), app.getCurrentImageType());
        pi = new ProgressIndicator(app, this, true);
        fh = new FrameHolder(app.getFramesCount(), pi);
        ImageSets sets = new ImageSets(app);
        // Layers are registered in index order, and undrawn optional layers get no URL at all.
        for (ConfigImageLayer layer : getLayers()) {
            if (isDrawn(layer)) {
                // Static layers are one file for every frame, the others one file a frame.
                sets.set(layer.GetURL(), layer.GetStatic() ? "/%CRC%.png" : "/%CRC%_%DATE%.png");
            }
        }
        ip = new ImageProvider(app, this, fh, app.getAnimationAutoupdate(), type, sets);
        la = new LiveAnimation(app, this, fh);
        // The first frame is loaded before the provider starts downloading.
        la.LoadFirst();
        ip.Start();
        updatePlayButton();
    }

    /**
     * Every part of the pipeline is destroyed, because startAnimation replaces each of these
     * fields.
     */
    private void stopAnimation() {
        la.Destroy();
        ip.Destroy();
        fh.Destroy();
        pi.Destroy();
    }

    private void restartAnimation() {
        // The current view options are persisted first, so the rebuilt pipeline and the next start
        // both see the new choice.
        app.saveImageOptions();
        stopAnimation();
        startAnimation();
    }

    private void updatePlayButton() {
        play.setImageResource(la.IsRunning() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private void applyFullScreenMode() {
        if (app.getFullScreenMode()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Layers of the current image type in index order.
     */
    private ConfigImageLayer[] getLayers() {
        ConfigImageLayer[] layers = app.cp.GetImageLayers(app.getCurrentContinent(), app.getCurrentImageType());
        // Sorts the array in place by GetIndex, using subtraction as the comparator. For example,
        // indexes 3, 0, 2 come out as 0, 2, 3.
        Arrays.sort(layers, (a, b) -> a.GetIndex() - b.GetIndex());
        return layers;
    }

    /**
     * A layer that can't be switched is always drawn, an optional one when the view names it.
     */
    private boolean isDrawn(ConfigImageLayer layer) {
        String layers = app.getCurrentImageLayers();
        // The current layers are a colon list of codes. With "cities:lightnings", an optional
        // layer coded "country" is not drawn, while a layer that is not optional is always drawn,
        // even when the list is null.
        return !layer.GetOption() || (layers != null && Arrays.asList(layers.split(":")).contains(layer.GetCode()));
    }

    private void showList(ListAdapter adapter, AdapterView.OnItemClickListener listener) {
        drawer.setAdapter(adapter);
        drawer.setOnItemClickListener(listener);
    }

    private void showMenu() {
        nav.clear();
        nav.addHeader(getString(R.string.nav_view));
        nav.addButton(getString(R.string.nav_continent), "continent", "", android.R.drawable.ic_menu_mapmode);
        nav.addButton(getString(R.string.nav_region), "region", "", android.R.drawable.ic_menu_compass);
        nav.addButton(getString(R.string.nav_imagetype), "imagetype", "", android.R.drawable.ic_menu_gallery);
        nav.addButton(getString(R.string.nav_layers), "layers", "", android.R.drawable.ic_menu_agenda);
        nav.addHeader(getString(R.string.nav_favorites));
        // The favourite toggle compares the current view code with the saved favourites, so its
        // label and star follow the view that is shown now.
        boolean favorite = app.cf.isFavoriteItemExists(app.getViewCode());
        nav.addButton(getString(favorite ? R.string.nav_favorite_remove : R.string.nav_favorite_add), "favorite_toggle", "",
                favorite ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
        // Each favourite is a row whose name and value are its view code, and the value is what
        // onMenuItem applies.
        for (ConfigFavoriteItem item : app.cf.GetFavoriteItems()) {
            nav.addButton(item.GetCode(), "favorite", item.GetCode(), android.R.drawable.star_on);
        }
        nav.addHeader(getString(R.string.nav_options));
        nav.addButton(getString(R.string.nav_refresh), "refresh", "", android.R.drawable.ic_menu_rotate);
        nav.addButton(getString(R.string.nav_fullscreen), "fullscreen", "", android.R.drawable.ic_menu_crop);
        nav.addButton(getString(R.string.nav_settings), "settings", "", android.R.drawable.ic_menu_preferences);
        // A click maps the row position back to the NavItem. The item's name then selects the
        // action in onMenuItem.
        showList(nav, (parent, view, position, id) -> onMenuItem(nav.getItem(position)));
    }

    private void onMenuItem(NavItem item) {
        switch (item.getName()) {
            case "continent":
                showContinents();
                break;
            case "region":
                showRegions();
                break;
            case "imagetype":
                showImageTypes();
                break;
            case "layers":
                showLayers();
                break;
            case "favorite_toggle":
                String code = app.getViewCode();
                if (app.cf.isFavoriteItemExists(code)) app.cf.RemoveFavoriteItem(code);
                else app.cf.AddFavoriteItem(code);
                // Adding and removing both save the list at once, and the menu is rebuilt so the
                // toggle's label flips.
                app.cf.SaveFavoriteItems();
                showMenu();
                break;
            case "favorite":
                // The options of the region being left are saved before they are replaced with the
                // favourite's options.
                app.saveRegionOptions();
                // The favourite's code is the comma list that loadImageOptions reads.
                app.prefs.edit().putString("pref_last_image_options", item.getValue()).apply();
                app.loadImageOptions();
                // Each use raises the favourite's counter, which the tests show governs the order
                // of the favourite rows.
                app.cf.IncreaseFavoriteItemCounter(item.getValue());
                app.cf.SaveFavoriteItems();
                app.AnalyticsLogEvent("favorite", item.getValue());
                restartAnimation();
                showMenu();
                break;
            case "refresh":
                // Refresh asks the running provider to download again and does not rebuild the
                // pipeline.
                ip.Update();
                break;
            case "fullscreen":
                app.setFullScreenMode(!app.getFullScreenMode());
                applyFullScreenMode();
                break;
            case "settings":
                startActivityForResult(new Intent(this, ACT_Preferences.class), REQUEST_SETTINGS);
                break;
        }
    }

    private void showContinents() {
        Nav_ContinentChooser_ArrayAdapter adapter = new Nav_ContinentChooser_ArrayAdapter(this);
        for (ConfigContinent continent : app.cp.GetContinents()) {
            adapter.add(new NavContinent(continent.GetCode(), continent.GetName()));
        }
        showList(adapter, (parent, view, position, id) -> {
            String continent = adapter.getItem(position).GetCode();
            // A new continent opens at its first configured region, which assumes the continent
            // has at least one region.
            changeRegion(continent, app.cp.GetRegions(continent)[0].GetCode());
        });
    }

    private void showRegions() {
        Nav_RegionChooser_ArrayAdapter adapter = new Nav_RegionChooser_ArrayAdapter(this);
        for (ConfigRegion region : app.cp.GetRegions(app.getCurrentContinent())) {
            adapter.add(new NavRegion(region.GetCode(), region.GetName()));
        }
        showList(adapter, (parent, view, position, id) ->
                changeRegion(app.getCurrentContinent(), adapter.getItem(position).GetCode()));
    }

    private void changeRegion(String continent, String region) {
        // Saves the old region's options before the switch, then loads the options saved for the
        // new region. The image type falls back to the default when the new region lacks the
        // current type. For example, moving to a region without forecast images resets the type to
        // the default one.
        app.saveRegionOptions();
        app.setCurrentContinent(continent);
        app.setCurrentRegion(region);
        app.loadRegionOptions();
        if (!app.cp.isImageTypeAvailable(continent, region, app.getCurrentImageType())) {
            app.setDefaultImageType();
        }
        app.AnalyticsLogEvent("region", continent + "," + region);
        restartAnimation();
        showMenu();
    }

    private void showImageTypes() {
        Nav_ImageTypeChooser_ArrayAdapter adapter = new Nav_ImageTypeChooser_ArrayAdapter(this, app);
        for (ConfigImageType type : app.cp.GetImageTypes(app.getCurrentContinent(), app.getCurrentRegion())) {
            adapter.add(new NavImageType(type.GetCode(), type.GetName()));
        }
        showList(adapter, (parent, view, position, id) -> {
            // Only the type changes here, and the layer choice is kept.
            app.setCurrentImageType(adapter.getItem(position).GetCode());
            app.AnalyticsLogEvent("imagetype", app.getCurrentImageType());
            restartAnimation();
            showMenu();
        });
    }

    private void showLayers() {
        Nav_ImageLayerChooser_ArrayAdapter adapter = new Nav_ImageLayerChooser_ArrayAdapter(this, app);
        ConfigImageLayer[] layers = getLayers();
        for (ConfigImageLayer layer : layers) {
            adapter.add(new NavImageLayer(layer.GetCode(), layer.GetName(), isDrawn(layer)));
        }
        showList(adapter, (parent, view, position, id) -> {
            // Only optional layers can be switched; the others are always drawn.
            if (!layers[position].GetOption()) return;
            // The code list is rebuilt from every checked optional layer in index order. With
            // layers Satellite image, Lightnings, Borders, Cities, unchecking Cities yields
            // "lightnings:country", whatever the order of the stored list.
            adapter.toggleCheck(position);
            StringJoiner codes = new StringJoiner(":");
            for (int i = 0; i < layers.length; i++) {
                if (layers[i].GetOption() && adapter.getItem(i).IsChecked()) codes.add(layers[i].GetCode());
            }
            // Unlike the other choosers, the drawer stays on the layer list after a toggle, so
            // several layers can be switched in a row.
            app.setCurrentImageLayers(codes.toString());
            app.AnalyticsLogEvent("layers", codes.toString());
            restartAnimation();
        });
    }
}
