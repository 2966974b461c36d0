package pl.sylafen.satview.config;

import android.app.Application;
import android.content.res.Resources;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.sylafen.satview.R;

/**
 * A region with its name and the ordered, de-duplicated codes of image types available in it.
 */
public class ConfigRegion {


    private String code;
    private String name;
    private ArrayList<String> types = new ArrayList<>();

    public ConfigRegion() {

    }

    public ConfigRegion(JSONObject jReg, Application app) {

        parseJSONObject(jReg, app);
    }

    /**
     * Set code/slug of the given region
     *
     * @param code region code - string
     */
    public void SetCode(String code) {
        this.code = code;
    }

    /**
     * Retrieve code/slug of the given region
     *
     * @return string
     */
    public String GetCode() {
        return this.code;
    }

    /**
     * Set name of the given region
     *
     * @param name string
     */
    public void SetName(String name) {
        this.name = name;
    }

    /**
     * Retrieve name of the given region
     *
     * @return region name - string
     */
    public String GetName() {
        // A null or empty name falls back to the code.
        if (this.name != null && this.name.length() > 0)
            return this.name;
        return code;
    }

    /**
     * Add image type available in the region
     *
     * @param type image type code - string
     */
    public void AddType(String type) {
        // Duplicate type codes are skipped, so the first occurrence keeps its place in the order.
        if (!isTypeExists(type))
            this.types.add(type);
    }

    /**
     * Retrieve list of image types available in the region
     *
     * @return types array - String[]
     */
    public String[] GetTypes() {

        // Returns null rather than an empty array when no types are listed, so callers must check
        // for null.
        if (this.types.size() == 0)
            return null;

        String[] arrTypes = new String[this.types.size()];
        for (int i = 0; i < this.types.size(); i++) {
            arrTypes[i] = this.types.get(i);
        }

        return arrTypes;

    }

    /**
     * Check if type exists in this region
     *
     * @param type - String
     * @return boolean
     */
    private boolean isTypeExists(String type) {

        if (this.types == null)
            return false;

        if (this.types.size() == 0)
            return false;

        for (int i = 0; i < this.types.size(); i++) {

            if (this.types.get(i).compareTo(type) == 0) {
                return true;
            }

        }

        return false;
    }

    /**
     * Parse JSON object with region details (name, code and types)
     *
     * @param jReg - JSONObject
     * @return boolean
     */
    private boolean parseJSONObject(JSONObject jReg, Application app) {

        if (jReg != null) {

            try {

                SetCode(jReg.getString("code"));
                // The lookup key is "region_" plus the code, normalised in
                // getStringResourceByName.
                SetName(getStringResourceByName(app,"region_"+jReg.getString("code")));

                JSONArray jTypes = jReg.getJSONArray("types");
                for (int i = 0; i < jTypes.length(); i++) {
                    this.AddType(jTypes.getString(i));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

        } else
            return  false;

        return true;

    }

    private String getStringResourceByName(Application app, String aString)
    {
        String packageName = app.getPackageName();
        // Lowercases the name and turns dashes into underscores, so code "EU-West" looks up
        // "region_eu_west".
        aString = aString.toLowerCase().replace("-", "_");
        Resources resources = app.getResources();
        // getIdentifier returns 0 when nothing matches. The fallback resource keeps getString from
        // throwing.
        int resId = resources.getIdentifier(aString, "string", packageName);
        if(resId == 0){
            resId = R.string.empty;
        }
        return resources.getString(resId);
    }
}
