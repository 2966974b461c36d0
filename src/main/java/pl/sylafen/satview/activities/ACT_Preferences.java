/*
 * Shows the app settings from the preferences XML inside a fragment and adds two actions on top of
 * them. A confirmed reset empties the cache directory, calls Clear on app.cf and app.cp, clears
 * the shared preferences and closes the screen. A version entry shows a summary encoding the
 * configuration date and build number. Repeated taps on that entry count down a static counter,
 * and at zero they call app.cp.RetrieveConfig and refresh the summary when it completes. Leaving
 * by back and finishing after a reset both report RESULT_OK to the caller.
 */
package pl.sylafen.satview.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSpinner;

import java.io.File;
import java.util.Locale;

import pl.sylafen.satview.R;
import pl.sylafen.satview.SatViewApp;

public class ACT_Preferences extends PreferenceActivity {

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // On recreation onCreate runs again, and replace swaps any restored fragment for a new
        // instance in the content area.
        this.getFragmentManager().beginTransaction().replace(
                android.R.id.content, new SatViewPreferenceFragment()
        ).commit();
    }

    public View onCreateView(String name, Context context, AttributeSet attrs) {
        View v = super.onCreateView(name, context, attrs);
        if (v != null)
            return v;
        // Below Lollipop, when the framework returns no view for these widget names, AppCompat
        // versions are returned instead. Any other name, or a newer platform, yields null so
        // normal inflation continues.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            switch (name) {
                case "EditText":
                    return new AppCompatEditText(this, attrs);
                case "Spinner":
                    return new AppCompatSpinner(this, attrs);
                case "CheckBox":
                    return new AppCompatCheckBox(this, attrs);
                case "RadioButton":
                    return new AppCompatRadioButton(this, attrs);
                case "CheckedTextView":
                    return new AppCompatCheckedTextView(this, attrs);
                default:
                    break;
            }
        }
        return null;
    }

    public void onBackPressed() {
        Intent intent = new Intent();
        // Back ends with RESULT_OK and an empty intent instead of the default canceled result;
        // super is not called, so finish is what closes the screen.
        setResult(RESULT_OK, intent);
        finish();
    }

    public static class SatViewPreferenceFragment
        extends PreferenceFragment {

        /**
         * Liczba kliknięć w pole wersji aplikacji pozostałych
         * do ponownego pobrania konfiguracji
         */
        static private int pref_version_clicks = 5;
        /**
         * Both this flag and the counter are static, so they outlive fragment and activity
         * instances for the life of the process. The flag turns false after the first reload, so
         * later reloads happen silently.
         */
        static private boolean show_version_clicks = true;

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            final SatViewApp app = (SatViewApp) getActivity().getApplication();

            if (app != null) {

                final Preference pref_reset_settings = findPreference("pref_reset_settings");
                if (pref_reset_settings != null) {
                    pref_reset_settings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(R.string.dlg_title_reset_settings);
                            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The reset runs before finish, so the caller receiving
                                    // RESULT_OK sees preferences that are already cleared in
                                    // memory.
                                    resetPreferences();

                                    Activity act = getActivity();
                                    Intent intent = new Intent();
                                    act.setResult(RESULT_OK, intent);
                                    act.finish();
                                }
                            });
                            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                            builder.create().show();
                            return true;
                        }
                    });
                }

                final Preference pref_version = findPreference("pref_app_version");
                if (pref_version != null) {
                    updateVersionInformation(app, pref_version);
                    pref_version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Trace with the counter starting at 5: taps one to three silently
                            // bring it down to 2. Taps four and five show "3" and "2" and bring it
                            // to 0. The sixth tap shows "1", starts the reload and shows OK.
                            if (pref_version_clicks < 3 && show_version_clicks) {
                                String version_clicks = String.format(Locale.US, "%d", pref_version_clicks + 1);
                                Toast.makeText(app, version_clicks, Toast.LENGTH_SHORT).show();
                            }
                            // Once it reaches 0 the counter stays there, so every later tap
                            // reloads the configuration again, with no countdown or OK toast
                            // because the flag is false.
                            if (pref_version_clicks == 0) {
                                // The refresh callback runs only after RetrieveConfig reports
                                // completion, so the summary picks up the newly imported config
                                // date.
                                if (app.cp != null) {
                                    app.cp.RetrieveConfig(true, new Runnable() {
                                        @Override
                                        public void run() {
                                            // Konfiguracja zaimportowała się, uaktualniamy datę kompilacji aplikacji
                                            updateVersionInformation(app, pref_version);
                                        }
                                    });
                                }
                                if (show_version_clicks)
                                    Toast.makeText(app, getResources().getString(android.R.string.ok), Toast.LENGTH_SHORT).show();
                                show_version_clicks = false;
                            } else {
                                pref_version_clicks--;
                            }
                            return true;
                        }
                    });
                }
            }
        }

        private void updateVersionInformation(SatViewApp app, Preference pref_version) {
            // Removing the dashes turns a date of the form year-month-day into an eight-digit
            // number.
            String date = app.cp.GetConfigDate();
            if (date != null)
                date = date.replace("-", "");

            // This is the fallback when the date is null or not numeric: parseInt throws, the
            // exception is printed and this value stays.
            int buildDate = 10000101;
            try {
                buildDate = Integer.parseInt(date);
                // Subtracting 20,000,000 drops the leading 20 of a year in the 2000s, which
                // shortens the number before the build digit is appended.
                buildDate -= (int)2E7;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            int buildNum = app.cp.GetVersion();

            String version = getString(R.string.app_version_value);

            // The number is shifted one decimal place and the build number is added. For example,
            // the fallback 10000101 with build 3 becomes 100001013. The build number stays in the
            // last digit only while it is below 10.
            buildDate *= 10;
            buildDate += buildNum;

            String summary = String.format(getString(R.string.pref_app_version_format), version, getDateVal(buildDate));
            pref_version.setSummary(summary);
        }

        /**
         * Kodowanie liczby w systemie o podstawie 20
         * przy użyciu znaków z mapy
         *
         * @param value wartość do zakodowania
         * @return zakodowany string
         */
        private String getDateVal(int value) {
            String str = "";
            String dateMap = "ABCEFGIJLMNORSTUVWXZ";
            // Each pass takes the remainder as the next least-significant letter, prepends it,
            // then divides. For example, 21 gives remainder 1 ("B") and then 1 gives "B" again, so
            // the result is "BB". A value of 0 or less yields an empty string.
            while (value > 0) {
                str = dateMap.charAt(value % dateMap.length()) + str;
                value /= dateMap.length();
            }
            return str;
        }

        private void resetPreferences() {
            SatViewApp app = (SatViewApp) getActivity().getApplication();

            // Only the direct entries of the cache directory are deleted, and File.delete removes
            // a subdirectory only when it is empty. listFiles returns null when the path is not a
            // readable directory, and then deletion is skipped.
            File cache = new File(app.cache.GetCachePath());
            File[] flist = cache.listFiles();
            if (flist != null) {
                for (int i = 0; i < flist.length; i++) {
                    flist[i].delete();
                }
            }

            app.cf.Clear();
            app.cp.Clear();

            // apply clears the in-memory preferences at once and writes the change to disk in the
            // background.
            app.prefs.edit().clear().apply();
        }
    }
}
