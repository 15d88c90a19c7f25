/*
 * Hosts the app's preferences screen and keeps the sound speed entry's summary in step with its
 * stored value. onCreate puts a fresh PreferencesFragment into the layout. onResume refreshes the
 * summary and starts listening on the preference screen's SharedPreferences, and onPause stops
 * listening, so changes are only tracked while the screen is in the foreground. The listener
 * rewrites the summary only when the changed key is the sound speed key.
 */
package ru.tortatec.ifranktalesoftheeurope.ui.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import ui.fragments.PreferencesFragment;

import ru.tortatec.ifranktalesoftheeurope.R;

public final class PrefsActivity extends HtmlPageActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final Companion Companion = new Companion();

    private PreferencesFragment prefsFragment;

    public PrefsActivity() {
        // Set in the constructor, so the layout id is already in place by the time onCreate runs.
        contentLayoutId = R.layout.prefs;
    }

    public static final class Companion {
        private Companion() {
        }
    }

    // Shows the selected sound speed as a percentage in the preference summary.
    private final void updateSoundSpeedSummary(SharedPreferences sharedPreferences) {
        // Does nothing until onCreate has stored the fragment, or when the fragment has no sound
        // speed preference.
        PreferenceFragmentCompat fragment = this.prefsFragment;
        if (fragment != null) {
            Preference preference = fragment.findPreference("pref_sound_speed");
            if (preference != null) {
                StringBuilder sb = new StringBuilder();
                // The value is stored as a string. The default "1.0f" still parses, because
                // Float.parseFloat accepts a trailing f, and gives 1.0.
                String speed = sharedPreferences.getString("pref_sound_speed", "1.0f");
                float speedValue = 1.0f;
                if (speed != null) {
                    // A stored string that is not a number makes parseFloat throw
                    // NumberFormatException.
                    speedValue = Float.parseFloat(speed);
                }
                // Scales to a percentage and truncates toward zero, so "0.75" becomes 75 and the
                // default 1.0 becomes 100.
                sb.append(String.valueOf((int) (speedValue * 100)));
                sb.append(" %%");
                preference.setSummary(sb.toString());
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The fragment is created anew on every onCreate and replaces whatever already fills
        // R.id.prefs_fragment.
        super.onCreate(bundle);
        PreferencesFragment preferencesFragment = PreferencesFragment.FACTORY.create();
        this.prefsFragment = preferencesFragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.prefs_fragment, preferencesFragment).commit();
    }

    @Override
    protected void onPause() {
        SharedPreferences preferences;
        super.onPause();
        PreferenceFragmentCompat fragment = this.prefsFragment;
        if (!(fragment == null || fragment == null)) {
            Preference screen = fragment.getPreferenceScreen();
            if (!(screen == null || (preferences = screen.getSharedPreferences()) == null)) {
                // Undoes the registration made in onResume, so no callbacks arrive while the
                // activity is paused.
                preferences.unregisterOnSharedPreferenceChangeListener(this);
            }
        }
    }

    @Override
    protected void onResume() {
        SharedPreferences screenPreferences;
        super.onResume();
        // Reads the default SharedPreferences for the initial summary, while the listener below
        // goes on the preference screen's own instance.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        updateSoundSpeedSummary(preferences);
        PreferenceFragmentCompat fragment = this.prefsFragment;
        if (!(fragment == null || fragment == null)) {
            Preference screen = fragment.getPreferenceScreen();
            if (!(screen == null || (screenPreferences = screen.getSharedPreferences()) == null)) {
                screenPreferences.registerOnSharedPreferenceChangeListener(this);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // TextUtils.equals also handles a null key, which simply fails the match.
        if (TextUtils.equals("pref_sound_speed", key)) {
            updateSoundSpeedSummary(sharedPreferences);
        }
    }
}
