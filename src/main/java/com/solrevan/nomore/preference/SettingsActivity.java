package com.solrevan.nomore.preference;

import android.preference.PreferenceActivity;

import com.solrevan.nomore.R;

import java.util.List;

/**
 * The settings screen: one header a category, each opening {@link PrefsFragment} with the
 * category's name as its "category" argument.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.prefs_headers, target);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return PrefsFragment.class.getName().equals(fragmentName);
    }
}
