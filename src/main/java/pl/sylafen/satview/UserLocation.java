/*
 * Keeps the user's last known longitude and latitude, loading them from a small cache file on
 * construction and refreshing them through a single coarse, low-power location request. The
 * constructor reads the cached pair, so ready is already true when the file parses. Update
 * registers a one-shot listener whose callback overwrites lon and lat, sets ready, rewrites the
 * file and then runs the caller's action. The reader and the writer share the same file, which
 * holds one line in the form written by SaveToFile.
 */
package pl.sylafen.satview;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class UserLocation {
    private String LOG_TAG = "USER_LOCATION";

    /**
     * Becomes true only after a cached pair parses or a live fix arrives; until then lon and lat
     * stay at 0.0.
     */
    public boolean ready = false;
    public double lon = 0.0;
    public double lat = 0.0;

    private String cacheDir;

    public UserLocation(String cacheDir) {
        this.cacheDir = cacheDir;
        this.ReadFromFile();
    }

    /**
     * Wczytywanie ostatniej lokalizacji użytkownika z pliku;
     * @return czy operacja się powiodła.
     * <br/>
     * Lokalizacja przechowywana jest w pliku o nazwie <b>last.location</b><br/>
     * Format "<i>dlugosc:szerokosc</i>"
     */
    private boolean ReadFromFile() {
        File last = new File(this.cacheDir + "/last.location");
        if (!last.exists())
            return false;

        try {
            BufferedReader br = new BufferedReader(new FileReader(last));
            // Only the first line is read. An empty file makes readLine return null, and the
            // exception from line.length() is caught below, so the method returns false.
            String line = br.readLine();
            br.close();

            if (line.length() > 0) {
                String[] loc = line.split(":");
                if (loc.length == 2) {
                    // Commas are stripped before parsing, and the rest must be text
                    // Double.parseDouble accepts, with a dot as the decimal separator. Any parse
                    // failure lands in the catch and returns false.
                    this.lon = Double.parseDouble(loc[0].replace(",", ""));
                    this.lat = Double.parseDouble(loc[1].replace(",", ""));

                    this.ready = true;
                    Log.d(LOG_TAG, String.format("User location was reed from file. [%s:%s]", this.lon, this.lat));

                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot read last user location: " + e.getMessage());
        }

        return false;
    }

    /**
     * Zapisywanie ostatniej pozycji do pliku.
     * Format opisany jest w @ReadFromFile;
     * Plik zostanie nadpisany.
     * @return czy operacja się powiodła
     */
    private boolean SaveToFile() {
        try {
            File last = new File(this.cacheDir + "/last.location");
            BufferedWriter bw = new BufferedWriter(new FileWriter(last, false));
            // %s on a Double uses its toString, so the decimal separator is a dot in any locale.
            // For example, lon 10.5 and lat -3.25 give "10.5:-3.25", which ReadFromFile splits
            // back at the colon.
            bw.write(String.format("%s:%s", this.lon, this.lat));
            bw.close();
            Log.d(LOG_TAG, String.format("User location was saved to file. [%s:%s]", this.lon, this.lat));
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot write last user location");
            return false;
        }
        return true;
    }

    /**
     * Aktualizacja i zapisywanie obecnej lokalizacji użytkownika
     * @param app referencja aplikacji
     * @param onUpdate akcja uruchamiana przy poprawnym rozpoznaniu lokalizacji (zagniżdżona)
     * @return powodzenie operacji
     */
    public boolean Update(SatViewApp app, Runnable onUpdate) {
        LocationListener locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                lon = location.getLongitude();
                lat = location.getLatitude();
                ready = true;
                // The save happens before onUpdate runs, so the action sees the values already
                // written. A failed save is only logged and does not stop the action.
                SaveToFile();

                if (onUpdate != null)
                    onUpdate.run();
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {}
            public void onProviderEnabled(String provider) {}
            public void onProviderDisabled(String provider) {}
        };

        // Acquire a reference to the system Location Manager
        LocationManager locationManager = (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        // With true, only enabled providers are considered. Null means none matches, and then no
        // listener is registered and false is returned.
        String provider = locationManager.getBestProvider(criteria, true);

        if (provider != null) {
            // A null looper delivers the callback on the calling thread's looper, so Update must
            // run on a thread that has one. The true returned below only means the request was
            // placed, not that a fix has arrived.
            locationManager.requestSingleUpdate(provider, locationListener, null);
            return true;
        }

        return false;
    }

    public boolean isReady() {
        return this.ready;
    }
}
