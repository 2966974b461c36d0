/*
 * Loads and caches the image configuration tree of continents, regions, image types and layers
 * from images.json in the app cache directory. It can seed that file from the bundled asset and
 * refresh it from a remote URL at most once a day unless forced. GetContinents parses the file
 * into mContinents, and the lookup methods walk that tree by continent, region and type code.
 * RetrieveConfig starts a RetrieveLatestConfig task that downloads the remote JSON in the
 * background. On the main thread, the task saves the download over images.json only if its version
 * is higher, then calls Clear to reparse and runs the optional callback.
 */
package pl.sylafen.satview.config;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.sylafen.satview.R;
import pl.sylafen.satview.SatViewApp;

public class ConfigProvider {

    private SatViewApp app;
    /**
     * Parsed tree reused by every lookup; GetContinents returns it unchanged while it is non-null,
     * so it must be nulled before a reparse can take effect.
     */
    private ConfigContinent[] mContinents;
    /**
     * Version read from the loaded JSON; it is -1 after Clear until the reparse sets it, and
     * RetrieveLatestConfig compares downloads against it.
     */
    private int version;
    private String date;

    public ConfigProvider(SatViewApp app) {
        this.app = app;

        // Parses whatever images.json is already in the cache; the constructor does not copy the
        // asset, so with no file getJSONContent yields "{}", reading the version fails and
        // mContinents stays null.
        mContinents = GetContinents();
    }

    /**
     * Reset loaded config and reload it from file,
     * copying the assets config if no file exists
     *
     */
    public void Clear() {

        // Nulling mContinents first is what forces GetContinents below to reparse instead of
        // returning the old tree.
        mContinents = null;
        date = null;
        version = -1;

        // Without force, the asset is copied only when images.json is missing, so a freshly saved
        // download is kept and reparsed.
        UpdateConfig(false);

        mContinents = GetContinents();
    }

    /**
     * Check if JSON config file exists
     */
    private boolean checkConfigExists() {

        // Same images.json location that getAssetConfig, saveConfigToFile and getJSONContent use.
        File config_file = new File(app.cache.GetCachePath() + "/images.json");
        return config_file.exists();

    }

    /**
     * Copy config json file from assets
     */
    private boolean getAssetConfig() {

        boolean retVal = false;

        BufferedReader br = null;
        BufferedWriter bw = null;

        try {

            br = new BufferedReader(new InputStreamReader(app.getAssets().open("images.json"), "UTF-8"));

            File new_config_file = new File(app.cache.GetCachePath(), "images.json");

            // check file already exists
            if (new_config_file.exists()) {
                // When the old file cannot be deleted, the method returns false without writing;
                // the finally block still closes the reader.
                if (!new_config_file.delete())
                    return false;
            }

            FileOutputStream fos = new FileOutputStream(new_config_file);
            bw = new BufferedWriter(new OutputStreamWriter(fos));

            // Copies in 1024-char chunks until read returns -1 at end of stream.
            char[] buffer = new char[1024];
            int read;
            while((read = br.read(buffer)) != -1) {
                bw.write(buffer, 0, read);
            }


            retVal = true;

        } catch (IOException e) {
            e.printStackTrace();
            retVal = false;
        } finally {
            // Closing the writer flushes its buffered chars to the file; a failure while closing
            // is only printed and leaves retVal as already set.
            if (br != null)
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            if (bw != null)
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return retVal;

    }

    /**
     * Func saves buffer to file only
     *
     * @param buffer String
     */
    private boolean saveConfigToFile(String buffer) {

        boolean retVal = false;

        BufferedReader br = null;
        BufferedWriter bw = null;

        try {

            // Same delete-then-copy sequence as getAssetConfig, but the source is the downloaded
            // string rather than the asset.
            br = new BufferedReader(new StringReader(buffer));

            File new_config_file = new File(app.cache.GetCachePath(), "images.json");

            // check file already exists
            if (new_config_file.exists()) {
                if (!new_config_file.delete())
                    return false;
            }

            FileOutputStream fos = new FileOutputStream(new_config_file);
            bw = new BufferedWriter(new OutputStreamWriter(fos));

            char[] bchar = new char[1024];
            int read;
            while((read = br.read(bchar)) != -1) {
                bw.write(bchar, 0, read);
            }


            retVal = true;

        } catch (IOException e) {
            e.printStackTrace();
            retVal = false;
        } finally {
            if (br != null)
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            if (bw != null)
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return retVal;

    }

    /**
     * Read json file and store data in string
     *
     * @return JSON line - String
     */
    private String getJSONContent() {

        File config_file = new File(app.cache.GetCachePath(), "images.json");

        // Returned when the file cannot be read; as an empty object it has no "version", so
        // GetContinents then returns null.
        String jsonAllLines = "{}";

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(config_file));

            String line;
            StringBuilder sbuilder = new StringBuilder();

            while ((line = br.readLine()) != null) {
                // readLine drops line breaks, so lines are joined with no separator; whitespace
                // between JSON tokens is not needed for parsing.
                sbuilder.append(line);
            }

            br.close();

            jsonAllLines = sbuilder.toString();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return jsonAllLines;

    }

    /**
     * Copy config from assets if no config file exists or if forced
     *
     * @param force should we overwrite config with assets
     * @return true if config was copied from assets
     */
    public boolean UpdateConfig(boolean force) {

        boolean needToGetFromAssets = false;
        // force makes the copy happen even over an existing file; the method returns true only
        // when a copy was attempted and succeeded.
        if (!checkConfigExists() || force) {

            needToGetFromAssets = true;

        }

        if (needToGetFromAssets) {

            if (getAssetConfig()) {

                return true;
            }
        }

        return false;
    }


    /**
     * Retrieve latest config if needed. Uses datestamp from param_last_images_config_update.
     * If the datestamp in prefs is equal or later than the current datestamp then config
     * is not retrieved.
     * Runnable onSuccess is run if config was updated.
     *
     * @param force retrieve config even if it was already retrieved today
     * @param onSuccess Runnable that should be called when config is retrieved
     */
    public void RetrieveConfig(boolean force, Runnable onSuccess) {

        // The default date lies in the past, so the first run always downloads.
        Calendar now = Calendar.getInstance();
        String s_expirydate = app.prefs.getString("param_last_images_config_update", "2000-01-01");
        // date2Calendar keeps the current time of day and sets only the date, and it runs after
        // now was taken. A stored date of today therefore compares equal or later than now and
        // skips the download, while yesterday compares earlier and triggers it.
        Calendar expirydate = date2Calendar(s_expirydate);
        // An unparsable stored value starts no download, but the date is still overwritten below,
        // so the next day behaves normally.
        if (expirydate != null) {

            // if forced or stored date is earlier than now, then we launch retrieving config
            if ((expirydate.compareTo(now) < 0) || force) {
                // We run the RetrieveLatestConfig task to retrieve latest config
                app.log(String.format("{IP}> {RetrieveLatestConfig}> Running and retrieving config."));

                RetrieveLatestConfig retrieveLatestConfig = new RetrieveLatestConfig();
                if (onSuccess != null)
                    retrieveLatestConfig.setOnSuccess(onSuccess);
                retrieveLatestConfig.execute();

            } else
                app.log(String.format("{CP}> {RetrieveLatestConfig}> Updating config has already been launched today."));

        }

        // Today's date is stored whether or not the task ran or succeeded, which limits unforced
        // attempts to one per day. MONTH is zero-based, hence the +1: March gives 2, written as
        // "03". Locale.US keeps the digits ASCII so date2Calendar can parse them.
        s_expirydate = String.format(Locale.US, "%04d-%02d-%02d", now.get(Calendar.YEAR), (now.get(Calendar.MONTH)+1), now.get(Calendar.DATE));
        app.prefs.edit().putString("param_last_images_config_update", s_expirydate).apply();


    }

    /**
     * Function converts string date "yyyy-mm-dd" to Calendar element
     *
     * @param s String date that should be "yyyy-mm-dd"
     * @return Calendar with the given date, or null if the string is not a valid date
     */
    private Calendar date2Calendar(String s) {
        // Only exactly three dash-separated parts are accepted. For example "2000-01-01" becomes
        // year 2000, month index 0, day 1; a non-numeric part makes parseInt throw and the method
        // returns null.
        String[] aDate = s.split("-");
        if (aDate.length == 3) {
            // convert year month and day to integers
            try {

                int iYear = Integer.parseInt(aDate[0]);
                int iMonth = Integer.parseInt(aDate[1]);
                int iDay = Integer.parseInt(aDate[2]);

                Calendar retCal = Calendar.getInstance();
                retCal.set(Calendar.YEAR, iYear);
                retCal.set(Calendar.MONTH, iMonth - 1);
                retCal.set(Calendar.DATE, iDay);

                return retCal;
            } catch (Exception ex) {

                return null;

            }
        }

        return null;
    }

    /**
     * Set config version number
     *
     * @param version int config version
     */
    public void SetVersion(int version) {
        this.version = version;
    }

    /**
     * Get config version number
     *
     * @return int config version
     */
    public int GetVersion() {
        return this.version;
    }

    public void SetConfigDate(String date) {
        this.date = date;
    }

    public String GetConfigDate() {
        return this.date;
    }


    // json making - get continents and content

    public ConfigContinent[] GetContinents() {

        // Parsing sets version and date as side effects but does not store the result in
        // mContinents; the constructor, Clear and GetRegions do that.
        if (mContinents != null)
            return mContinents;

        ConfigContinent[] continents = null;

        JSONObject jObj = null;
        try {
            jObj = new JSONObject(getJSONContent());

            SetVersion(jObj.getInt("version"));
            SetConfigDate(jObj.getString("date"));

            JSONArray jCont = jObj.getJSONArray("continents");
            // If a later element fails to parse, this array is returned with its remaining slots
            // null.
            continents = new ConfigContinent[jCont.length()];

            for (int i = 0; i < jCont.length(); i++) {
                continents[i] = new ConfigContinent(jCont.getJSONObject(i), app);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return continents;

    }

    /**
     * Uses the first continent whose code matches; returns null when none matches, and any
     * exception, such as continents failing to load, also gives null.
     */
    public ConfigRegion[] GetRegions(String continentCode) {

        try {
            ConfigRegion[] retArray = null;

            if (mContinents == null)
                mContinents = GetContinents();

            for (int i = 0; i < mContinents.length; i++) {
                if (mContinents[i].GetCode().compareTo(continentCode) == 0) {
                    retArray = mContinents[i].GetRegions();
                    break;
                }

            }

            return retArray;
        } catch (Exception ex) {

            ex.printStackTrace();
            return null;

        }

    }

    public ConfigImageType[] GetImageTypes(String continentCode, String regionCode) {

        try {

            ConfigRegion[] regions = this.GetRegions(continentCode);

            String[] arrTypes = null;
            // Has no break, so when several regions share a code the last one's type list is used.
            for (int i = 0; i < regions.length; i++) {
                if (regions[i].GetCode().compareTo(regionCode) == 0) {
                    arrTypes = regions[i].GetTypes();
                }
            }

            if (arrTypes != null) {

                ConfigImageType[] retArray = new ConfigImageType[arrTypes.length];
                ConfigContinent[] continents = GetContinents();

                // Maps the region's type codes, in order, to the continent's type objects. Codes
                // ["ir","vis"] give retArray[0] as type "ir" and retArray[1] as "vis"; a code the
                // continent lacks leaves a null slot.
                for (ConfigContinent cont : continents) {
                    if (cont.GetCode().compareTo(continentCode) == 0) {
                        ConfigImageType[] itypes = cont.GetImageTypes();

                        for (int i = 0; i < arrTypes.length; i++) {
                            for (ConfigImageType t : itypes) {
                                if (t.GetCode().compareTo(arrTypes[i]) == 0) {
                                    retArray[i] = t;
                                }
                            }
                        }

                        return retArray;
                    }
                }

            }

        } catch (Exception ex) {

            ex.printStackTrace();

        }

        // Reached when the region is not found, it lists no types, the continent is absent, or an
        // exception was caught.
        return null;

    }

    /**
     * Searches only the continent's type list and ignores regions, so it can return a type that no
     * region offers.
     */
    public ConfigImageType GetImageType(String continentCode, String typeCode) {

        try {

            ConfigContinent[] continents = GetContinents();

            for (ConfigContinent cont : continents) {
                if (cont.GetCode().compareTo(continentCode) == 0) {
                    ConfigImageType[] itypes = cont.GetImageTypes();

                    for (ConfigImageType t : itypes) {
                        if (t.GetCode().compareTo(typeCode) == 0) {
                            return t;
                        }
                    }
                }
            }

        } catch (Exception ex) {

            ex.printStackTrace();
            return null;

        }

        return null;

    }

    public ConfigImageLayer[] GetImageLayers(String continentCode, String typeCode) {

        try {

            ConfigImageLayer[] layers = null;

            ConfigContinent[] continents = GetContinents();

            if (continents != null) {

                for (ConfigContinent c : continents) {

                    if (c.GetCode().compareTo(continentCode) == 0) {

                        ConfigImageType[] types = c.GetImageTypes();
                        if (types != null) {
                            for (ConfigImageType t : types) {
                                if (t.GetCode().compareTo(typeCode) == 0) {

                                    // This is null when the type has no layers, so callers cannot
                                    // tell it apart from an unknown continent or type.
                                    return t.GetLayers();

                                }
                            }
                        }

                    }

                }

            }

            return layers;

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

    }

    /**
     * A matching region with no types makes GetTypes return null; the loop then throws, and the
     * catch returns false.
     */
    public boolean isImageTypeAvailable(String continentCode, String regionCode, String typeCode) {

        try {
            boolean retVal = false;

            ConfigRegion[] regions = GetRegions(continentCode);

            if (regions != null) {
                for (ConfigRegion region : regions) {

                    if (region.GetCode().compareTo(regionCode) == 0) {

                        String[] types = region.GetTypes();

                        for (String t : types) {

                            if (t.compareTo(typeCode) == 0) {
                                return true;
                            }

                        }

                    }

                }
            }

            return retVal;

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

    }

/*******************************************************************************
 *
 *                          RETRIEVE LATEST CONFIG CLASS
 *
 ******************************************************************************/
    public class RetrieveLatestConfig extends AsyncTask<String, Void, String[]> {

        /**
         * onPreExecute runs first on the main thread and records the current version.
         * doInBackground fills fileContent off the main thread, and onPostExecute reads that field
         * rather than its result argument.
         */
        private static final String LOG_TAG = "RLC";
        private int configVersion;
        private String fileContent;
        private Runnable onSuccess;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // Takes the version from the provider held by the app, not necessarily this instance;
            // if that is unavailable, configVersion stays 0.
            if (app != null && app.cp != null) {

                configVersion = app.cp.GetVersion();
                Log.d(LOG_TAG, String.format("Current version is: %d!", configVersion));
            }

        }

        @Override
        protected void onPostExecute(String[] result) {

            super.onPostExecute(result);


            try {
                // An empty fileContent, left by a failed or non-200 download, makes this throw,
                // and the catch silently skips the update.
                JSONObject jObj = new JSONObject(fileContent);
                int retVersion = jObj.getInt("version");


                Log.d(LOG_TAG, String.format("Downloaded version is: %d!", retVersion));

                // Only a strictly higher version replaces the config. With 5 loaded, a download of
                // 6 is saved, reparsed and the callback runs, while 5 or lower is ignored.
                if (retVersion > configVersion) {

                    // Save data to file
                    saveConfigToFile(fileContent);
                    // Called on the app's provider, so the app-wide tree is reloaded from the
                    // saved file; the boolean returned by saveConfigToFile is not checked.
                    app.cp.Clear();
                    app.log(String.format("{CP}> {RetrieveLatestConfig}> Config retrieved and updated."));
                    if (this.onSuccess != null)
                        onSuccess.run();

                } else
                    app.log(String.format("{CP}> {RetrieveLatestConfig}> Config is latest."));

            } catch (JSONException ex) {

                // no json or wrong format

            }



        }

        /**
         * A null argument leaves any earlier callback in place.
         */
        public void setOnSuccess(Runnable run) {
            if (run != null) {
                this.onSuccess = run;
            }
        }

        @Override
        protected String[] doInBackground(String... params) {

            URL theUrl = null;
            InputStream iStream = null;
            HttpURLConnection conn = null;
            // Reset so that any failure below leaves an empty string, which onPostExecute treats
            // as no update.
            fileContent = "";

            try {
                String urlCode = app.getResources().getString(R.string.latest_config_url);
                theUrl = new URL(urlCode);
                conn = (HttpURLConnection) theUrl.openConnection();

                conn.connect();

                int response = conn.getResponseCode();
                // Any other response code leaves fileContent empty.
                if (response == HttpURLConnection.HTTP_OK) {

                    Log.d(LOG_TAG, "Downloading image config!");

                    iStream = conn.getInputStream();
                    BufferedReader theReader = new BufferedReader(new InputStreamReader(iStream, "utf-8"), 1024);
                    StringBuilder sbReader = new StringBuilder();
                    String line;
                    while ((line = theReader.readLine()) != null) {
                        sbReader.append(line);
                    }

                    fileContent = sbReader.toString();

                }

            } catch (Exception ex) {

                app.log(String.format("{IP}> {RetrieveLatestConfig}> doInBackground() [FAILED: %s]", ex.getMessage()));

            } finally {
                try {
                    if (iStream != null)
                        iStream.close();
                    if (conn != null)
                        conn.disconnect();
                } catch (Exception ex) {
                    app.log(String.format("{IP}> {RetrieveWebPage}> doInBackground() [FAILED: %s]", ex.getMessage()));
                }
            }

            // The download result travels through fileContent, so the null returned here is what
            // onPostExecute receives as its unused argument.
            return null;
        }

    }


}
