/*
 * Shows the app settings from R.xml.settings in a preference fragment and keeps each preference's
 * summary matching its stored value. The fragment rebuilds all summaries on resume, listens for
 * shared-preference changes only while resumed, and refreshes the summary of each changed key. The
 * btn_profiles entry opens ProfilesActivity. Back and the home button both finish with RESULT_OK.
 */
package lorvirio.enigma.signal.meter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setDisplayShowHomeEnabled(true);

	    	actionbar.setTitle(R.string.action_settings);
    	}

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// replace leaves only this new fragment in content_wrapper.
		fragmentTransaction.replace(R.id.content_wrapper, new SettingsFragment());
		fragmentTransaction.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}
	

    public static class SettingsFragment extends PreferenceFragmentCompat implements OnSharedPreferenceChangeListener {

        @Override
        public void onPause() {
			super.onPause();
            // Removes the listener registered in onResume, so registering and unregistering stay paired.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

		@Override
		public void onResume() {
			super.onResume();
			// The listener only runs while the fragment is resumed, so changes made while another
			// screen is on top are missed; the loop below brings every summary up to date.
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
			
			PreferenceScreen preferenceScreen = getPreferenceScreen();
			// Walks two levels, top-level entries and the direct children of each group; deeper
			// nesting is not visited, and a group's own summary is never set.
			for (int p = 0; p < preferenceScreen.getPreferenceCount(); p++) {
				
				Preference entry = preferenceScreen.getPreference(p);
				if (entry instanceof PreferenceGroup) {
					
    				PreferenceGroup group = (PreferenceGroup) entry;
        			for (int i = 0; i < group.getPreferenceCount(); i++) {
						
						Preference preference = group.getPreference(i);

						refreshSummary(preference);
        			}
				} else {

					refreshSummary(entry);
				}
			}
		}

        /**
         * Text shows its raw value, a list shows String.valueOf of getEntry(), and a switch shows Enabled
         * or Disabled. A null preference is ignored.
         */
        public final void refreshSummary(Preference preference) {

			if (preference == null) {
				return;
			}

			if (preference instanceof EditTextPreference) {

				EditTextPreference editPreference = (EditTextPreference) preference;
				// A null text clears the summary.
				editPreference.setSummary(editPreference.getText());
            } else if (preference instanceof ListPreference) {
                
				ListPreference listPreference = (ListPreference) preference;
				// String.valueOf turns a null entry, when no value is set or the value is not
				// among the entries, into the text "null".
				listPreference.setSummary(String.valueOf(listPreference.getEntry()));
            } else if (preference instanceof SwitchPreference) {

				SwitchPreference switchPreference = (SwitchPreference) preference;
				switchPreference.setSummary(switchPreference.isChecked() ? "Enabled" : "Disabled");
			}
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
            this.setPreferencesFromResource(R.xml.settings, s);
            
            // Opens the profile list; returning true marks the click as handled.
            Preference preference = this.findPreference("btn_profiles");
            if (preference != null) {
            
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference clickedPreference) {
                        Intent intent = new Intent(SettingsFragment.this.getContext(), ProfilesActivity.class);
                        SettingsFragment.this.startActivityForResult(intent, -1);
                        return true;
                    }
                });
            }
        }

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// findPreference returns null for keys that are not on this screen, and refreshSummary
			// ignores null.
			refreshSummary(this.findPreference(key));
		}
    }
}
