/*
 * Builds the settings screen from an XML preference resource and keeps the list summaries in step
 * with the stored values. While the fragment is resumed, every shared-preference change refreshes
 * all summaries. The refresh also swaps in a different language list for the "wise" manufacturer,
 * and resets the status-bar choice to its first entry when the stored value is outside the first
 * two entries. The operation-log entry opens LogListActivity with logType "op".
 */
package com.quamevan.hhc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

public class SettingFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.setting_activity);

        setClickListener();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes before registering, so summaries are correct even for changes made while
        // paused.
        updatePreference();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updatePreference();
    }

    private void setClickListener() {
        // Throws if the resource has no preference keyed prefOpLog.
        findPreference("prefOpLog").setOnPreferenceClickListener(mOnOpenOpLog);
    }

    private void updatePreference() {
        String appManufactor = HhcApp.getAppManufactor();
        ListPreference operationLang = (ListPreference) findPreference("prefMenuLanguage");
        // Runs on every refresh and before the summary is read, so the summary uses the swapped
        // list.
        if (appManufactor.equals("wise")) {
            operationLang.setEntries(R.array.menuLanguageEntries_wise);
            operationLang.setEntryValues(R.array.menuLanguageValues_wise);
        }

        ListPreference varInStatusBar = (ListPreference) findPreference("prefVarInStatusBar");
        ListPreference hhcRole = (ListPreference) findPreference("prefHhcRole");

        operationLang.setSummary(operationLang.getEntry());

        int index = varInStatusBar.findIndexOfValue(varInStatusBar.getValue());

        // Only indexes 0 and 1 are kept. A missing value (index -1) or any later index resets to
        // entry 0. That reset stores the value and triggers one more change callback, which then
        // finds index 0 and stops.
        if ((index >= 0) && (index <= 1)) {
            varInStatusBar.setSummary(varInStatusBar.getEntry());
        } else {
            index = 0;
            CharSequence[] entries = varInStatusBar.getEntries();
            varInStatusBar.setSummary(entries[index]);
            varInStatusBar.setValueIndex(index);
        }

        hhcRole.setSummary(hhcRole.getEntry());
    }

    private Preference.OnPreferenceClickListener mOnOpenOpLog = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(getActivity(), LogListActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("logType", "op");
            intent.putExtras(bundle);
            startActivity(intent);

            // Returning true marks the click as handled.
            return true;
        }
    };
}
