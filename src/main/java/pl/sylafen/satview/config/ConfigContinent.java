/*
 * Holds one continent's configuration, built either from a code and a name or from a JSON object
 * with "code", "regions" and "types" entries. Regions and image types keep insertion order and are
 * deduplicated by code, so a later entry with a code already seen is dropped. When parsed from
 * JSON, the name comes from a string resource named "continent_" plus the code. GetName falls back
 * to the code when the name is null or empty, and the array getters return null when nothing was
 * added.
 */
package pl.sylafen.satview.config;

import android.app.Application;
import android.content.res.Resources;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.sylafen.satview.R;

public class ConfigContinent
{
    /* member variables */
    private String code;
    private String name;
    private ArrayList<ConfigRegion> regions;
    private ArrayList<ConfigImageType> imagetypes;

    /* Constructor / Destructor */
    public ConfigContinent(String code, String name)
    {
        this.SetCode(code);
        this.SetName(name);
        regions = new ArrayList<>();
        imagetypes = new ArrayList<>();
    }

    /**
     * The lists are created before parsing because parseJSONObject adds to them. A parse failure
     * is only printed, leaving whatever fields were set before the failing key.
     */
    public ConfigContinent(JSONObject contiObj, Application app)
    {
        regions = new ArrayList<>();
        imagetypes = new ArrayList<>();
        parseJSONObject(contiObj, app);
    }

    /* Access methods */
    /* Code */
    public void SetCode(String code)
    {
        this.code = code;
    }

    public String GetCode()
    {
        return this.code;
    }

    /* Name */
    public void SetName(String name)
    {
        this.name = name;
    }

    public String GetName()
    {
        // For example, ConfigContinent("eu", "") reports "eu" as its name.
        if (this.name == null || this.name.length() == 0) {
            return this.code;
        }

        return this.name;
    }

    /* Regions */
    public void AddRegion(ConfigRegion region)
    {
        // The first region with a given code wins; later ones with the same code are ignored.
        if (!isRegionExists(region)) {
            this.regions.add(region);
        }
    }

    public ConfigRegion[] GetRegions()
    {
        ConfigRegion[] regions;

        // An empty list yields null rather than an empty array, so callers must check for null
        // before looping.
        if (this.regions.size() == 0) {
            return null;
        }

        regions = new ConfigRegion[this.regions.size()];
        for (int i=0; i<this.regions.size(); i++) {
            regions[i] = this.regions.get(i);
        }

        return regions;
    }

    private boolean isRegionExists(ConfigRegion region)
    {
        if (this.regions == null) {
            return false;
        }

        if (this.regions.size() == 0) {
            return false;
        }

        for (int i=0; i<this.regions.size(); i++) {
            // compareTo returning 0 means the codes are equal character for character, so codes
            // that differ only in case count as distinct.
            if (this.regions.get(i).GetCode().compareTo(region.GetCode()) == 0) {
                return true;
            }
        }

        return false;
    }

    /* Image Types */
    public void AddImageType(ConfigImageType imageType)
    {
        // The first image type with a given code wins; later duplicates are ignored.
        if (!isImageTypeExists(imageType)) {
            this.imagetypes.add(imageType);
        }
    }

    public ConfigImageType[] GetImageTypes()
    {
        ConfigImageType[] imagetypes;

        // Like GetRegions, this returns null instead of an empty array.
        if (this.imagetypes.size() == 0) {
            return null;
        }

        imagetypes = new ConfigImageType[this.imagetypes.size()];
        for (int i=0; i<this.imagetypes.size(); i++) {
            imagetypes[i] = this.imagetypes.get(i);
        }

        return imagetypes;
    }

    private boolean isImageTypeExists(final ConfigImageType imageType)
    {
        if (this.imagetypes == null) {
            return false;
        }

        if (this.imagetypes.size() == 0) {
            return false;
        }

        for (int i=0; i<this.imagetypes.size(); i++) {
            if (this.imagetypes.get(i).GetCode().compareTo(imageType.GetCode()) == 0) {
                return true;
            }
        }

        return false;
    }

    /* Parse JSON Object */
    private boolean parseJSONObject(final JSONObject contiObj, Application app)
    {
        int i;

        // The method returns false on null input or on any missing or mistyped key. A
        // JSONException stops parsing midway, but regions and types already added remain.
        if (contiObj != null) {
            try {
                JSONArray regions;
                JSONArray types;

                /* get continent code */
                SetCode(contiObj.getString("code"));

                /* set continent name */
                SetName(getStringResourceByName(app,"continent_" + contiObj.getString("code")));

                /* add regions */
                regions = contiObj.getJSONArray("regions");
                // Each region entry is parsed by ConfigRegion, using the same app for resource
                // lookups. AddRegion then drops entries whose code is already present.
                for (i = 0; i < regions.length(); i++) {
                    ConfigRegion region = new ConfigRegion(regions.getJSONObject(i), app);

                    /* add a new region for this continent */
                    AddRegion(region);
                }

                /* add image types */
                types = contiObj.getJSONArray("types");
                // Image types are read only after all regions, so a failure in "regions" leaves
                // the type list empty.
                for (i = 0; i < types.length(); i++) {
                    ConfigImageType imagetype = new ConfigImageType(types.getJSONObject(i), app);

                    /* add image type for this continent */
                    AddImageType(imagetype);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();

                return false;
            }

            return true;
        }

        return false;
    }

    private String getStringResourceByName(Application app,String name) {
        int resID = 0;
        Resources rscs;
        String nameSpace = app.getPackageName();

        rscs = app.getResources();

        // getIdentifier returns 0 for an unknown name; substituting R.string.empty keeps getString
        // from being called with id 0, which has no resource.
        resID = rscs.getIdentifier(name,"string", nameSpace);

        if (resID == 0) {
            resID = R.string.empty;
        }

        return rscs.getString(resID);
    }
}
