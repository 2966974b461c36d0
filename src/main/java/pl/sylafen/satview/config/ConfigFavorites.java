package pl.sylafen.satview.config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.sylafen.satview.SatViewApp;

/* SatView Favorite Configuration */
public class ConfigFavorites {
    /**
     * Favorites persisted as favs.json in the app cache path. Each entry is a code with a use
     * count.
     */
    private SatViewApp app;

    private ArrayList<ConfigFavoriteItem> mFavoriteItem;

    /* Constructor */
    public ConfigFavorites(SatViewApp app) {
        this.app = app;

        mFavoriteItem = new ArrayList<>();

        ReadFavoriteItems();
    }

    /* Public methods */
    /* Clear the list and reload it from file */
    public void Clear() {
        mFavoriteItem.clear();

        ReadFavoriteItems();
    }

    /* Private methods */
    /* Check if config exists */
    private boolean checkConfigExists() {
        File cacheFile = new File(app.cache.GetCachePath() + "/favs.json");

        if (cacheFile.exists()) {
            return true;
        }

        return false;
    }

    /* Get JSON content */
    private String getJSONContent() {
        File jsonFile = new File(app.cache.GetCachePath(), "favs.json");
        StringBuilder stringBuf = new StringBuilder();
        BufferedReader bufRdr;
        String readLine;

        /* read JSON file line by line */
        try {
            readLine = null;
            bufRdr = new BufferedReader(new FileReader(jsonFile));

            while ((readLine = bufRdr.readLine()) != null) {
                stringBuf.append(readLine);
            }

            bufRdr.close();
        } catch (IOException ex) {
            ex.printStackTrace();

            return "{}";
        }

        return stringBuf.toString();
    }

    /* Set JSON content */
    private boolean setJSONContent(final String jsonTxt) {
        File jsonFile = new File(app.cache.GetCachePath(), "favs.json");
        BufferedWriter bufWr;

        /* write JSON text to file, overwriting it */
        try {
            bufWr = new BufferedWriter(new FileWriter(jsonFile, false));

            bufWr.write(jsonTxt);
            bufWr.close();
        } catch (IOException ex) {
            ex.printStackTrace();

            return false;
        }

        return true;
    }

    /*
     * Read favorite items from FavoriteItem JSON file
     * 		@return - list of favorite items, or null if the list is missing
     */
    public ArrayList<ConfigFavoriteItem> ReadFavoriteItems() {
        JSONObject jsonObj;
        JSONArray jsonArr;

        /* check if list exists */
        if (mFavoriteItem == null) {
            return null;
        }

        try {
            /* get content of favorites */
            jsonObj = new JSONObject(getJSONContent());
            jsonArr = jsonObj.getJSONArray("favs");
            try {
                for (int i = 0; i < jsonArr.length(); i++) {
                    /* create a new favorites item for list */
                    ConfigFavoriteItem favItem = new ConfigFavoriteItem(jsonArr.getJSONObject(i));

                    /* add a new item to list */
                    mFavoriteItem.add(favItem);
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return mFavoriteItem;
    }

    /*
     * Save favorite items in file
     * 		@return - true: saved correctly
     *  	@return - false: error while saving to file
     */
    public boolean SaveFavoriteItems() {
        JSONObject jsonRoot = new JSONObject();
        JSONObject jsonObj;
        JSONArray jsonArr;

        try {
            /* add all items if available */
            if (mFavoriteItem != null) {
                jsonArr = new JSONArray();

                /* put favorite items into array */
                for (ConfigFavoriteItem item : mFavoriteItem) {
                    /* add all mandatory attributes ( code / count ) */
                    jsonObj = new JSONObject()
                            .put("code", item.GetCode())
                            .put("count", item.GetCount());

                    /* add complex object to array */
                    jsonArr.put(jsonObj);
                }

                /* finally put all favorite entries attached to 'favs' root node */
                jsonRoot.put("favs", jsonArr);
            }

            /* set JSON content as String */
            return setJSONContent(jsonRoot.toString(4));
        } catch (JSONException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /* increase count of favorite item */
    public void IncreaseFavoriteItemCounter(String code) {
        /* check if currently given code is in favorites list */
        if (isFavoriteItemExists(code)) {
            for (ConfigFavoriteItem item : mFavoriteItem) {
                if (item.GetCode().compareTo(code) == 0) {
                    /* increase value of current item */
                    item.SetCount(item.GetCount() + 1);
                }
            }
        }

        return;
    }

    /* add item to favorite list */
    public void AddFavoriteItem(String code) {
        /* add item if not in list */
        if (!isFavoriteItemExists(code)) {
            if (mFavoriteItem != null) {
                mFavoriteItem.add(new ConfigFavoriteItem(code, 1));
            }
        }

        return;
    }

    /* remove item from favorite list */
    public void RemoveFavoriteItem(String code) {
        /* remove item only if in list */
        if (isFavoriteItemExists(code)) {
            for (int i = 0; i < mFavoriteItem.size(); i++) {
                /* remove current item from collection */
                if (mFavoriteItem.get(i).GetCode().compareTo(code) == 0) {
                    mFavoriteItem.remove(i);

                    break;
                }
            }
        }

        return;
    }

    /* check if given code is in favorite list */
    public boolean isFavoriteItemExists(String code) {
        if (mFavoriteItem != null) {
            for (ConfigFavoriteItem item : mFavoriteItem) {
                /* if item is found return 'true' */
                if (item.GetCode().compareTo(code) == 0) {
                    return true;
                }
            }
        }

        /* default return 'false' */
        return false;
    }

    /* get all Favorite Items */
    public ConfigFavoriteItem[] GetFavoriteItems() {
        /* return array of items if available */
        if (mFavoriteItem != null) {
            ConfigFavoriteItem[] favItem = new ConfigFavoriteItem[mFavoriteItem.size()];

            /* sort favorite items list */
            Collections.sort(mFavoriteItem, new ConfigFavoriteItemComparator());

            for (int i = 0; i < mFavoriteItem.size(); i++) {
                favItem[i] = mFavoriteItem.get(i);
            }

            return favItem;
        }

        /* default return VOID */
        return null;
    }

    /* ConfigFavoriteItem comparator */
    public class ConfigFavoriteItemComparator implements Comparator<ConfigFavoriteItem> {
        public int compare(ConfigFavoriteItem c1, ConfigFavoriteItem c2) {
            return (c2.GetCount() - c1.GetCount());
        }
    }
}
