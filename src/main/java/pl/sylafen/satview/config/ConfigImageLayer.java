package pl.sylafen.satview.config;

import android.app.Application;
import android.content.res.Resources;

import org.json.JSONException;
import org.json.JSONObject;

import pl.sylafen.satview.R;

/* Configuration complex image layer object */
public class ConfigImageLayer
{
    /* member variables */
    private String code;
    private String name;
    private boolean option;
    private boolean _static;
    private int index;
    private String url;

    /* Constructor / Destructor */
    public ConfigImageLayer() { };

    public ConfigImageLayer(JSONObject layerObj, Application app)
    {
        parseJSONObject(layerObj, app);
    }

    /* Access methods */
    /* set image layer code */
    public void SetCode(String code)
    {
        this.code = code;
    }

    /* get image layer code */
    public String GetCode()
    {
        return this.code;
    }

    /* set image layer name */
    public void SetName(String name)
    {
        this.name = name;
    }

    /* get image layer name */
    public String GetName()
    {
        if (this.name == null || this.name.length() == 0) {
            return this.code;
        }

        return this.name;
    }

    /* set image layer index position */
    public void SetIndex(int index)
    {
        this.index = index;
    }

    /* get image layer index position */
    public int GetIndex()
    {
        return this.index;
    }

    /* set image layer optional flag */
    public void SetOption(boolean option)
    {
        this.option = option;
    }

    /* get image layer optional flag */
    public boolean GetOption()
    {
        return this.option;
    }

    /* set image layer static flag */
    public void SetStatic(boolean stat)
    {
        this._static = stat;
    }

    /* get image layer static flag */
    public boolean GetStatic()
    {
        return this._static;
    }

    /* set image layer URL*/
    public void SetURL(String url)
    {
        this.url = url;
    }

    /* get image layer URL*/
    public String GetURL()
    {
        return this.url;
    }

    /* Parse JSON Object */
    private boolean parseJSONObject(final JSONObject layerObj, final Application app)
    {
        if (layerObj != null) {
            try {
                /* get index */
                SetIndex(layerObj.getInt("index"));

                /* image layer code */
                SetCode(layerObj.getString("code"));

                /* image layer name */
                SetName(getStringResourceByName(app, "imagelayer_" + layerObj.getString("code")));

                /* get optional flag */
                SetOption(layerObj.getBoolean("option"));

                /* get static flag */
                SetStatic(layerObj.getBoolean("static"));

                /* get URL */
                SetURL(layerObj.getString("url"));
            } catch (JSONException ex) {
                ex.printStackTrace();

                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * An unknown name gives id 0, so the text of R.string.empty is returned instead of getString
     * failing.
     */
    private String getStringResourceByName(Application app,String name) {
        int resID = 0;
        Resources rscs;
        String nameSpace = app.getPackageName();

        rscs = app.getResources();

        resID = rscs.getIdentifier(name,"string", nameSpace);

        if (resID == 0) {
            resID = R.string.empty;
        }

        return rscs.getString(resID);
    }
}
