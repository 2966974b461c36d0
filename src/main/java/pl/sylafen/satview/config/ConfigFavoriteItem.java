package pl.sylafen.satview.config;

import org.json.JSONException;
import org.json.JSONObject;

/* Configuration favorite item object */
public class ConfigFavoriteItem
{
    /* member variables */
    private String mCode;
    private int mCount;

    /* Constructor / Destructor */
    public ConfigFavoriteItem(final String code, final int count)
    {
        mCode = code;
        mCount = count;
    }

    /**
     * A null object leaves the code null and the count 0. When a key is missing, the code becomes
     * "NULL" and the count 0, even if "code" was already read.
     */
    public ConfigFavoriteItem(JSONObject favoriteObj)
    {
        /* parse JSON Object */
        if (favoriteObj != null) {
            try {
                SetCode(favoriteObj.getString("code"));
                SetCount(favoriteObj.getInt("count"));
            } catch (JSONException ex) {
                ex.printStackTrace();

                /* set code to "NULL" */
                SetCode("NULL");
                SetCount(0);
            }
        }
    }

    /* Access methods */
    /* set Favorite code */
    public void SetCode(String code)
    {
        mCode = code;
    }

    /* get Favorite code */
    public String GetCode()
    {
        return mCode;
    }

    /* set Favorite count */
    public void SetCount(int count)
    {
        mCount = count;
    }

    /* get Favorite count */
    public int GetCount()
    {
        return mCount;
    }
}
