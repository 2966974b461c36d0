/*
 * Reports the device's internet connection as one of four status codes, combining the system
 * connectivity service with a user preference that allows or forbids downloads over mobile data.
 * The public method finds the first connected network and hands it to a private mapper, which
 * turns the network's type and the preference into the code.
 */
package pl.sylafen.satview;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;

public class ConnectionManager {
    // internet connection status : return 0 - disconnected; no internet
    public static final int SATVIEW_CONNECTION_NOT_AVAILABLE = 0;
    // internet connection status : return 1 - connected via WiFi
    public static final int SATVIEW_CONNECTION_WIFI = 1;
    // internet connection status : return 2 - connected via 3G
    public static final int SATVIEW_CONNECTION_3G = 2;
    // internet connection status : return 3 - not allowed to download over 3G
    public static final int SATVIEW_CONNECTION_3G_NOT_ALLOWED = 3;

    /**
     * Returns NOT_AVAILABLE for a null application, when the connectivity service is missing, or
     * when no network is in the CONNECTED state.
     */
    public static int getInternetConnectionStatus(Application application) {
        if (application == null) return SATVIEW_CONNECTION_NOT_AVAILABLE;
        SharedPreferences sharedPref = PreferenceManager
            .getDefaultSharedPreferences(application.getBaseContext());

        ConnectivityManager connectivity =
            (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            // From Lollipop on, networks are listed as Network handles and their info is fetched
            // one by one; older releases use the getAllNetworkInfo array instead, which may be
            // null.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Network[] nets = connectivity.getAllNetworks();
                // The first connected network found decides the result, and the scan stops there.
                for (Network net : nets) {
                    NetworkInfo ni = connectivity.getNetworkInfo(net);
                    if (ni != null && ni.getState().equals(NetworkInfo.State.CONNECTED)) {
                        return getNetworkState(ni, sharedPref);
                    }
                }
            } else {
                NetworkInfo netInfo[] = connectivity.getAllNetworkInfo();
                if (netInfo != null) {
                    for (NetworkInfo ni : netInfo) {
                        if (ni.getState().equals(NetworkInfo.State.CONNECTED)) {
                            return getNetworkState(ni, sharedPref);
                        }
                    }
                }
            }
        }
        return SATVIEW_CONNECTION_NOT_AVAILABLE;
    }

    /**
     * Type names are compared ignoring case: WIFI gives 1; MOBILE gives 2 when
     * pref_allow_3g_connection is true and 3 otherwise, with the preference taken as false when
     * unset; any other type gives 0.
     */
    private static int getNetworkState(NetworkInfo ni, SharedPreferences sharedPref) {
        if (((ni.getTypeName().equalsIgnoreCase("WIFI")) && (ni.isConnected()))) {
            return SATVIEW_CONNECTION_WIFI;
        } else if ((ni.getTypeName().equalsIgnoreCase("MOBILE")) && (ni.isConnected())) {
            // check setting - whether to download over 3G connection.
            boolean allow_3g = sharedPref.getBoolean("pref_allow_3g_connection", false);
            if (!allow_3g) {
                return SATVIEW_CONNECTION_3G_NOT_ALLOWED;
            } else {
                return SATVIEW_CONNECTION_3G;
            }
        }
        return SATVIEW_CONNECTION_NOT_AVAILABLE;
    }
}
