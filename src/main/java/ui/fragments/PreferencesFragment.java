/*
 * Shows the settings screen built from the preferences XML resource. FACTORY.create returns a new
 * instance that has no arguments.
 */
package ui.fragments;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import ru.tortatec.ifranktalesoftheeurope.R;

public final class PreferencesFragment extends PreferenceFragmentCompat {
    public PreferencesFragment() {
    }

    public static final class Factory {
        private Factory() {
        }

        public final PreferencesFragment create() {
            return new PreferencesFragment();
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // rootKey is ignored, so the whole preference tree is always loaded.
        addPreferencesFromResource(R.xml.preferences);
    }

    public static final Factory FACTORY = new Factory();
}
