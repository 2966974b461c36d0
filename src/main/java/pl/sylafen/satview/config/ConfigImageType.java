package pl.sylafen.satview.config;

import android.app.Application;
import android.content.res.Resources;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.sylafen.satview.R;

/**
 * One image type read from the config JSON. Layers are kept unique by code, and the first layer
 * with a given code wins.
 */
public class ConfigImageType {
    private String code;
    private String name;
    private int width;
    private int height;
    private int interval;
    private int audelay;
    private String url;
    private String reg1;
    private String reg2;
    private int maxFrames;
    private boolean nocache;

    private ArrayList<ConfigImageLayer> layers = new ArrayList<>();


    public ConfigImageType() {

    }

    public ConfigImageType(JSONObject jType, Application app) {
        parseJSONObject(jType, app);
    }

    /**
     *  Set code/slug of the given image type
     *
     * @param code - string
     */
    public void SetCode(String code) {
        this.code = code;
    }

    /**
     * Retrieve code/slug of the given image type
     *
     * @return string
     */
    public String GetCode() {
        return this.code;
    }

    /**
     * Set name of the given image type
     *
     * @param name - string
     */
    public void SetName(String name) {
        this.name = name;
    }

    /**
     * Retrieve name of the given image type
     *
     * @return string
     */
    public String GetName() {
        // A null or zero-length name falls back to the code. The name comes from a string resource
        // looked up by code, so a type with no matching resource can still show something.
        if (this.name != null && this.name.length() > 0)
            return this.name;
        return this.code;
    }

    /**
     * Set image width
     *
     * @param width - integer
     */
    public void SetWidth(int width) {
        this.width = width;
    }

    /**
     * Retrieve image width
     *
     * @return int
     */
    public int GetWidth() {
        return this.width;
    }

    /**
     * Set image height
     *
     * @param height - integer
     */
    public void SetHeight(int height) {
        this.height = height;
    }


    /**
     * Retrieve image height
     *
     * @return int
     */
    public int GetHeight() {
        return this.height;
    }

    /**
     * Set image update interval
     *
     * @param interval image interval - integer
     */
    public void SetInterval(int interval) {
        this.interval = interval;
    }


    /**
     * Retrieve image update interval
     *
     * @return int
     */
    public int GetInterval() {
        return this.interval;
    }

    /**
     * Set auto update delay
     *
     * @param audelay auto update delay - integer
     */
    public void SetAutoUpdateDelay(int audelay) {
        this.audelay = audelay;
    }

    /**
     * Retrieve auto update delay
     * @return int
     */
    public int GetAutoUpdateDelay() {
        return this.audelay;
    }

    /**
     * Set base url where satellite images are located
     *
     * @param url url - string
     */
    public void SetURL(String url) {
        this.url = url;
    }

    /**
     * Retrieve base url of satellite images
     *
     * @return url - string
     */
    public String GetURL() {
        return this.url;
    }

    /**
     * Set regex filter for html page with images
     *
     * @param reg reg - string
     */
    public void SetReg1(String reg) {
        this.reg1 = reg;
    }

    /**
     * Retrieve regex filter for html page with images
     *
     * @return reg1 - string
     */
    public String GetReg1() {
        return this.reg1;
    }

    /**
     * Set second regex filter for html page with images
     *
     * @param reg reg - string
     */
    public void SetReg2(String reg) {
        this.reg2 = reg;
    }

    /**
     * Retrieve second regex filter for html page with images
     *
     * @return reg2 - string
     */
    public String GetReg2() {
        return this.reg2;
    }

    /**
     * Set maximum of frames to be downloaded
     *
     * @param maxFrames - integer
     */
    public void SetMaxFrames(int maxFrames) {
        this.maxFrames = maxFrames;
    }

    /**
     * Retrieve maximum of frames to be downloaded
     *
     * @return - int
     */
    public int GetMaxFrames() {
        return this.maxFrames;
    }

    /**
     * Set flag disabling saving images in cache
     *
     * @param nocache - bool
     */
    public void SetNoCache(boolean nocache) {
        this.nocache = nocache;
    }

    /**
     * Retrieve flag disabling saving images in cache
     *
     * @return - bool
     */
    public boolean GetNoCache() {
        return this.nocache;
    }
    /**
     *  Add image layer to be displayed
     *
     * @param layer - ConfigImageLayer object
     */
    public void AddLayer(ConfigImageLayer layer) {
        // A layer whose code is already present is dropped silently, so the first occurrence in
        // the JSON decides. Layer codes must be non-null, since compareTo is called on them.
        if (!isLayerExists(layer))
            this.layers.add(layer);
    }

    /**
     * Retrieve array of all image layers
     *
     * @return ConfigImageLayer[]
     */
    public ConfigImageLayer[] GetLayers() {

        // Returns null rather than an empty array when there are no layers, so callers must check
        // for null.
        if (layers.size() == 0)
            return null;

        ConfigImageLayer[] returnLayers = new ConfigImageLayer[layers.size()];
        for (int i = 0; i < layers.size(); i++) {
            returnLayers[i] = layers.get(i);
        }

        return returnLayers;

    }

    /**
     * Check if layer already exists in list
     *
     * @param layer ConfigImageLayer object
     * @return bool
     */
    private boolean isLayerExists(ConfigImageLayer layer) {

        if (layers == null)
            return false;
        if (layers.size() == 0)
            return false;

        for (int i = 0; i < layers.size(); i++) {
            // Exact, case-sensitive match on code.
            if (layers.get(i).GetCode().compareTo(layer.GetCode()) == 0) {
                return true;
            }
        }

        return false;
    }


    /**
     * Parsing json object with image type details
     *
     * @param jType JSONObject object
     * @return bool
     */
    private boolean parseJSONObject(JSONObject jType, Application app) {

        // A missing or mistyped required key throws and stops parsing. Fields set before that
        // point keep their values and later ones keep defaults. The constructor ignores the
        // returned flag, so the object can be partly filled.
        if (jType != null) {
            try {

                // get basic data
                SetCode(jType.getString("code"));
                // The resource name is "imagetype_" plus the raw code, with no case or dash
                // conversion. The code must therefore already be usable as a resource name for a
                // match to be found.
                SetName(getStringResourceByName(app, "imagetype_"+jType.getString("code")));
                SetWidth(jType.getInt("width"));
                SetHeight(jType.getInt("height"));
                SetInterval(jType.getInt("interval"));
                SetAutoUpdateDelay(jType.getInt("audelay"));
                SetURL(jType.getString("url"));
                SetReg1(jType.getString("reg1"));
                SetReg2(jType.getString("reg2"));

                // "maxframes" is optional. When it is absent the value is -1.
                if (jType.has("maxframes"))
                    SetMaxFrames(jType.getInt("maxframes"));
                else
                    SetMaxFrames(-1);

                // "nocache" is optional and defaults to false.
                if (jType.has("nocache"))
                    SetNoCache(jType.getBoolean("nocache"));
                else
                    SetNoCache(false);

                // get layers
                JSONArray jLayers = jType.getJSONArray("layers");
                for (int i = 0; i < jLayers.length(); i++) {

                    this.AddLayer(new ConfigImageLayer(jLayers.getJSONObject(i), app));

                }

            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
        else
            return false;

        return true;
    }

    private String getStringResourceByName(Application app, String aString) {
        String packageName = app.getPackageName();
        Resources resources = app.getResources();
        // getIdentifier returns 0 when no resource has that name. Falling back to R.string.empty
        // keeps getString from throwing Resources.NotFoundException.
        int resId = resources.getIdentifier(aString, "string", packageName);
        if (resId == 0) {
            resId = R.string.empty;
        }
        return resources.getString(resId);
    }
}
