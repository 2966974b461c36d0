/*
 * Splash screen that shows the connection status, applies preference defaults and, after a short
 * delay, opens the image view and closes itself. A long press on the version text toggles logging
 * in the application. When started with the data URI "about", it stays as a plain screen with no
 * toast and no timer. Pressing back during the delay sets isExiting, so the timer finishes without
 * opening the next screen.
 */
package pl.sylafen.satview.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import pl.sylafen.satview.ConnectionManager;
import pl.sylafen.satview.R;
import pl.sylafen.satview.SatViewApp;

public class ACT_StartupView extends Activity {

    private static final String LOG_TAG = "STARTUP_VIEW";
    private static final int STARTUP_WAIT = 500; // ms

    private TextView version;
    private boolean isExiting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        this.version = findViewById(R.id.app_version_value);
        this.version.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                SatViewApp app = (SatViewApp)getApplication();
                app.toggleLogging();
                // Returning false leaves the long press unconsumed, so the view's other handling
                // of the touch still runs.
                return false;
            }
        });

        if (this.checkIntentData())
            return;

        // With readAgain false, defaults are written only if they were never applied before, so
        // values the user changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        this.isExiting = false;

        int status = ConnectionManager.getInternetConnectionStatus(getApplication());
        int statusMsg = R.string.no_connection_available;
        // Any status but Wi-Fi or allowed mobile data shows the no-connection message.
        switch (status) {
            case ConnectionManager.SATVIEW_CONNECTION_WIFI:
                statusMsg = R.string.wifi_connection_available;
                break;
            case ConnectionManager.SATVIEW_CONNECTION_3G:
                statusMsg = R.string.mobile_connection_available;
                break;
        }
        Toast.makeText(this, statusMsg, Toast.LENGTH_SHORT).show();

        final Intent intent = new Intent(this, ACT_ImageView.class);
        // The interval equals the total, so only onFinish matters. After 500 ms it starts
        // ACT_ImageView unless back was pressed, and it finishes this activity either way.
        new CountDownTimer(STARTUP_WAIT, STARTUP_WAIT) {
            public void onTick(long millisUntilFinished) {}
            public void onFinish() {
                if (!isExiting)
                    startActivity(intent);
                finish();
            }
        }.start();
    }

    public void onBackPressed() {
        super.onBackPressed();
        // super has already finished the activity; the flag stops the pending timer from launching
        // the next screen.
        this.isExiting = true;
    }

    private boolean checkIntentData() {
        Intent startIntent = getIntent();
        Uri data = startIntent.getData();
        if (data != null) {
            String uri = data.toString();
            // Only the exact string "about" matches; any other URI, or none, continues the normal
            // startup.
            if (uri.compareTo("about") == 0) {
                return true;
            }
        }
        return false;
    }
}
