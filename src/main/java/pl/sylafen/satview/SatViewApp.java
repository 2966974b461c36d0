/*
 * Holds process-wide state: preferences, resources, cache, log writer, config provider, favorites,
 * user location and the current view selection of continent, region, image type and layers.
 * onCreate builds these in order, and the order matters: preferences before the logging flag,
 * cache and log before the first-run step that clears the cache, and the config provider before
 * that step forces an update. The view selection is stored as comma-separated preference strings,
 * both globally and per continent and region. getFramesCount sizes the animation from the selected
 * image type, the heap limit and the user preference.
 */
package pl.sylafen.satview;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;

import pl.sylafen.satview.config.ConfigFavorites;
import pl.sylafen.satview.config.ConfigImageType;
import pl.sylafen.satview.config.ConfigProvider;
import pl.sylafen.satview.objects.ImagesResolution;

public class SatViewApp extends Application {
    /**
     * Its value is the version code from the last completed first-run step, not a boolean.
     */
    private static final String APP_FLAG_FIRST_RUN = "app_flag_first_run";

    public SharedPreferences prefs;
    public boolean updating;
    public boolean close;
    public Resources res;
    public Cache cache;
    private Wlog log;
    /**
     * Gates both log methods and toggleLogging; loaded from pref_logging by setDebug.
     */
    private boolean logging;

    public FirebaseAnalytics mFirebaseAnalytics;

    private boolean animation_autoupdate;
    private boolean fullscreen_mode;
    private String currentContinent;
    private String currentRegion;
    private String currentImageType;
    private String currentImageLayers;

    /**
     * cacheDirectory stays unset when there is no external cache directory.
     */
    private static String cacheDirectory;
    private static String filesDirectory;

    public ConfigProvider cp;
    public ConfigFavorites cf;
    public UserLocation uloc;

    private boolean user_location;

    @Override
    public void onCreate() {
        super.onCreate();

        close = false;

        // Initialize global preferences
        // -----------------------------
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // Get application resources
        // -------------------------
        res = getResources();

        // Parse settings
        // --------------------
        close = false;
        setDebug();

        // Setup firebase
        // --------------------
        SetupFirebaseAnalytics();

        // Setup cache directory
        // ---------------------
        File ext_dir;
        // getExternalCacheDir returns null when external storage is unavailable, and then Cache
        // and Wlog receive an empty path.
        ext_dir = getExternalCacheDir();

        if(ext_dir!=null){
            cacheDirectory = ext_dir.getAbsolutePath();
        }
        filesDirectory = getFilesDir().getAbsolutePath();

        // Initialize cache class
        // ----------------------
        if(ext_dir!=null) {
            cache = new Cache(ext_dir.getPath());
            log = new Wlog(ext_dir.getPath());
        } else {
            cache = new Cache("");
            log = new Wlog("");
        }

        // Initialize configuration class
        // ----------------------
        cp = new ConfigProvider(this);
        cp.UpdateConfig(false);
        cp.RetrieveConfig(false, null);

        cf = new ConfigFavorites(this);
        // Other preferences
        // -----------------
        updateStartupDefaults();

        // Perform first run for new installations
        // ---------------------------------------
        FirstRunAction();

        // User location data is kept under the cache path, so Cache must already exist here.
        uloc = new UserLocation(cache.GetCachePath());
        uloc.Update(this,null);
    }

    public void setDebug(){
        logging = prefs.getBoolean("pref_logging", false);
    }

    /**
     * Runs its body once per installed version: the stored value starts at 0, so with stored 12
     * and installed 13 it clears the cache, forces a config update and stores 13. Errors are only
     * logged, and nothing is stored, so the next start tries again.
     */
    private void FirstRunAction(){
        log("{APP}> FirstRunAction()");
        if(prefs!=null){
            try {
                PackageInfo pinfo = getBaseContext().getPackageManager().getPackageInfo(getBaseContext().getPackageName(), 0);
                if (pinfo != null) {
                    int stored_version_code = prefs.getInt(APP_FLAG_FIRST_RUN, 0);
                    if (stored_version_code < pinfo.versionCode) {
                        cache.clearCache(null);
                        cp.UpdateConfig(true);
                        prefs.edit().putInt(APP_FLAG_FIRST_RUN, pinfo.versionCode).apply();
                    }
                }
            } catch (Exception ex) {
                Log.d("STARTUP","Unable to determinate application version code");
            }
        }
    }

    public void updateStartupDefaults(){
        log("{APP}> updateStartupDefaults...");
        loadImageOptions();
        setAnimationAutoupdate(prefs.getBoolean("pref_auto_load_images", true));
        setFullScreenMode(prefs.getBoolean("pref_auto_start_fullscreen", false));
    }

    /**
     * Expects "continent,region,type[,layers]"; fewer than three fields leave the selection
     * unchanged, and exactly three leave the layers as they were.
     */
    public void loadImageOptions(){
        if(prefs!=null){
            String last_saved_options = prefs.getString("pref_last_image_options", "eu,eu,visual,cities:lightnings:country");
            String[] options_details = last_saved_options.split(",");
            if(options_details.length>2){

                setCurrentContinent(options_details[0]);
                setCurrentRegion(options_details[1]);
                setCurrentImageType(options_details[2]);

                if(options_details.length>3){
                    setCurrentImageLayers(options_details[3]);
                }
            }
        }
    }

    public void saveImageOptions(){
        if(getCurrentContinent()!=null && getCurrentRegion()!=null && getCurrentImageType()!=null){
            if(prefs!=null){
                prefs.edit().putString("pref_last_image_options", String.format("%s,%s,%s,%s",
                        getCurrentContinent(), getCurrentRegion(), getCurrentImageType(), getCurrentImageLayers())).apply();
            }
        }
    }

    /**
     * The key is per view, for example pref_region_options_eu_eu, and a stored value is applied
     * only if it has exactly two fields.
     */
    public void loadRegionOptions(){
        if(prefs!=null){
            String last_saved_options = prefs.getString(String.format("pref_region_options_%s_%s", getCurrentContinent(), getCurrentRegion()), "visual,cities:lightnings:country");
            String[] options_details = last_saved_options.split(",");
            if(options_details.length==2){
                setCurrentImageType(options_details[0]);
                setCurrentImageLayers(options_details[1]);
            }
        }
    }

    /**
     * Stores under the same per-view key that loadRegionOptions reads, so the two must keep the
     * same format.
     */
    public void saveRegionOptions(){
        if(prefs!=null){
            prefs.edit().putString(String.format("pref_region_options_%s_%s", getCurrentContinent(), getCurrentRegion()),
                    String.format("%s,%s", getCurrentImageType(), getCurrentImageLayers())).apply();
        }
    }

    public void setDefaultImageType(){
        currentImageType = prefs.getString("pref_default_images_type", "visual");
    }

    /**
     * synchronized with the null check so repeated calls keep the first instance; on failure it
     * stays null and AnalyticsLogEvent does nothing.
     */
    synchronized public void SetupFirebaseAnalytics(){
        if(mFirebaseAnalytics==null){
            try {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            } catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Each call sends one select_content event carrying the item name and category.
     */
    public void AnalyticsLogEvent(String category, String item){
        if(mFirebaseAnalytics!=null){
            try {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item);
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            } catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    public boolean getAnimationAutoupdate(){
        return  animation_autoupdate;
    }
    public void setAnimationAutoupdate(boolean state){
        animation_autoupdate = state;
    }

    public boolean getFullScreenMode(){
        return  fullscreen_mode;
    }
    public void setFullScreenMode(boolean state){
        fullscreen_mode = state;
    }

    /**
     * Frame size is width × height × 4 × 1.25, so 800×600 gives 2,400,000 bytes; a
     * 268,435,456-byte heap fits 111 frames. A config maximum of 24 caps that at 24, one spare
     * frame leaves 23, and a preference of 10 returns 10, while a preference of 30 returns 23. A
     * preference of -1 or a non-numeric one sets no limit, and an unknown image type gives 1.
     */
    public int getFramesCount(){
        ConfigImageType it = cp.GetImageType(getCurrentContinent(), getCurrentImageType());
        if(it!=null){

            // estimated memory of one decoded frame (ARGB) with some overhead
            int single_frame_size = (int)(( it.GetHeight() * it.GetWidth() ) * 4 * 1.25d);
            int max_memory = (int)Runtime.getRuntime().maxMemory();
            int max_frames_div_config = max_memory / single_frame_size;
            int max_frames_config = it.GetMaxFrames();
            if(max_frames_config>-1 && max_frames_div_config>max_frames_config) max_frames_div_config = max_frames_config;
            // Leaves one frame of headroom and never drops below 1.
            if(max_frames_div_config>1) max_frames_div_config--;

            int pref_max_frames;
            try {
                pref_max_frames = Integer.parseInt(prefs.getString("pref_images_count", "-1"));
            } catch (Exception px) {
                px.printStackTrace();
                pref_max_frames = -1;
            }

            if(pref_max_frames>-1 && max_frames_div_config>pref_max_frames){
                return pref_max_frames;
            }
            return max_frames_div_config;
        }
        return 1;
    }
    /**
     * Returns 0×0 when the current continent and type match no config entry.
     */
    public ImagesResolution getImagesResolution(){
        ConfigImageType it = cp.GetImageType(getCurrentContinent(), getCurrentImageType());
        if(it!=null){
            return new ImagesResolution(it.GetWidth(), it.GetHeight());
        }
        return new ImagesResolution(0,0);
    }

    public String getCurrentContinent() {return currentContinent;}
    public void setCurrentContinent(String code){currentContinent = code;}
    public String getCurrentRegion() {
        return currentRegion;
    }
    public void setCurrentRegion(String code) {
        currentRegion = code;
    }
    public String getCurrentImageType() {
        return currentImageType;
    }
    public void setCurrentImageType(String code) {
        currentImageType = code;
    }
    public String getCurrentImageLayers(){return currentImageLayers;}
    public void setCurrentImageLayers(String code){currentImageLayers = code;}

    public String getViewCode(){
        return String.format(getString(R.string.view_code_format), getCurrentContinent(), getCurrentRegion(), getCurrentImageType(), getCurrentImageLayers());
    }

    /**
     * Persists the new state so setDebug restores it on the next start, and shows it in a toast.
     */
    public void toggleLogging(){
        logging = !logging;
        prefs.edit().putBoolean("pref_logging", logging).apply();
        Toast.makeText(this, String.format("Logging is now %s!", (logging ? "on" : "off")), Toast.LENGTH_LONG).show();
    }

    /**
     * The single-argument form writes an entry not marked as the user's.
     */
    public void log(String message){
        if(logging) log.write(message, false);
    }
    /**
     * Both forms write nothing unless logging is on.
     */
    public void log(String message, boolean user){
        if(logging) log.write(message, user);
    }
}
