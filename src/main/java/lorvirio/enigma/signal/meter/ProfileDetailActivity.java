/*
 * Edits one row of the profiles table through a preference screen. The starting intent picks the
 * mode with an "action" extra of "insert" or "update" and, for update, an "id" extra. onCreate
 * attaches a ProfileDetailFragment; onResume either fills its preferences from the stored row or
 * only sets summaries; saveProfile reads the preferences back, checks the required fields and
 * writes the row. The fragment keeps each summary in step with its value through updateSummary,
 * and leaving by back or home asks whether to save first.
 */
package lorvirio.enigma.signal.meter;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import app.signal.meter.ui.data.DatabaseHelper;

public class ProfileDetailActivity extends AppCompatActivity {

	/**
	 * Created in onCreate; onResume and saveProfile reach every field value through its preference
	 * screen.
	 */
	public ProfileDetailFragment profileFragment;
	public DatabaseHelper database;
	/**
	 * onResume loads a row only for exactly "update", while saveProfile treats every value other
	 * than "insert" as an update.
	 */
	public String action;
	/**
	 * Falls back to DEFAULT_ID (0) when the intent carries no "id" extra.
	 */
	public int profileId;
	public boolean profileLoaded;

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour with a prompt. Save calls saveProfile, which
        // finishes only if validation and the write succeed; otherwise a toast shows and the
        // screen stays open. Don't save finishes without writing anything.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.dialog_title_confirm_exit);
        alertDialog.setMessage(R.string.message_confirm_exit);
        alertDialog.setPositiveButton(R.string.dialog_save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface interfaceDialog, int which) {
                    interfaceDialog.dismiss();
                    saveProfile();
                }
            });
        alertDialog.setNegativeButton(R.string.dialog_dont_save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface interfaceDialog, int which) {
                    interfaceDialog.dismiss();
                    finish();
                }
            });
        alertDialog.show();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile_detail);

		Intent intent = getIntent();
		action = intent.getStringExtra("action");
		profileId = intent.getIntExtra("id", DEFAULT_ID);

		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setDisplayShowHomeEnabled(true);

	    	// Only the exact "insert" action gets the add title; any other value gets the edit
	    	// title.
	    	actionbar.setTitle((action.equals("insert")) ? R.string.action_add_new_profile : R.string.action_edit_profile);
    	}
    	
		database = DatabaseHelper.getInstance(getApplicationContext());
		// Kept in a field rather than looked up later, because onResume and saveProfile both need
		// this instance's preferences; replace leaves only this fragment in content_wrapper.
		profileFragment = new ProfileDetailFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.content_wrapper, profileFragment);
		fragmentTransaction.commit();
	}

	@Override
	public void onResume() {
		super.onResume();
	
		// On the update path the stored row is loaded on the first resume only, so unsaved edits
		// stay when the user returns to this screen.
		if (action.equals("update")) {
			if (profileLoaded) {
				return;
			}
			profileLoaded = true;
			SQLiteDatabase readableDatabase = database.getReadableDatabase();

			// The id is put into the SQL as a quoted string, and LIMIT 1 reads at most one row; if
			// nothing matches, the fields keep whatever the screen already had.
			Cursor cursor = readableDatabase.rawQuery("SELECT * FROM profiles WHERE id='" + String.valueOf(profileId) + "' LIMIT 1", null);
    		if (cursor.moveToFirst()) {
    			// The Range suppression silences lint's warning that getColumnIndex can return -1;
    			// every column read here is assumed to exist.
    			@SuppressLint("Range") String name = cursor.getString(cursor.getColumnIndex("name"));
    			@SuppressLint("Range") String ipAddress = cursor.getString(cursor.getColumnIndex("ip_address"));
    			@SuppressLint("Range") String portNumber = cursor.getString(cursor.getColumnIndex("port_number"));
				// Flags are stored as integers and only 1 reads as true, so 0 or any other stored
				// value shows as off.
				@SuppressLint("Range") boolean useHttps = (cursor.getInt(cursor.getColumnIndex("use_https")) == 1);
				@SuppressLint("Range") boolean useLogin = (cursor.getInt(cursor.getColumnIndex("use_login")) == 1);
    			@SuppressLint("Range") String username = cursor.getString(cursor.getColumnIndex("username"));
				@SuppressLint("Range") String password = cursor.getString(cursor.getColumnIndex("password"));

				PreferenceScreen preferenceScreen = profileFragment.getPreferenceScreen();
				
				// Each call sets the widget's value and refreshes its summary in one step.
				ProfileDetailFragment.setPreferenceValue(profileFragment, preferenceScreen.findPreference("name"), name);
				ProfileDetailFragment.setPreferenceValue(profileFragment, preferenceScreen.findPreference("ip_address"), ipAddress);
				ProfileDetailFragment.setPreferenceValue(profileFragment, preferenceScreen.findPreference("port_number"), portNumber);
				ProfileDetailFragment.setPreferenceValue(profileFragment, preferenceScreen.findPreference("use_https"), useHttps);
				ProfileDetailFragment.setPreferenceValue(profileFragment, preferenceScreen.findPreference("use_login"), useLogin);
								
				// With login off, the stored credentials are not copied into the fields; their
				// summaries come from the fields' current text, so an empty username shows "Not
				// set" and the password shows "Hidden".
				if (useLogin) {
					ProfileDetailFragment.setPreferenceValue(profileFragment, preferenceScreen.findPreference("username"), username);
    				ProfileDetailFragment.setPreferenceValue(profileFragment, preferenceScreen.findPreference("password"), password);
				} else {
                    profileFragment.updateSummary(preferenceScreen.findPreference("username"), null);
                    profileFragment.updateSummary(preferenceScreen.findPreference("password"), null);
				}
			}
    		
    		cursor.close();
    	} else {
			// Insert path: nothing is loaded, and each direct child of the screen gets a summary
			// from its current value, so an empty name shows "Not set". This repeats on every
			// resume.
			PreferenceScreen preferenceScreen = profileFragment.getPreferenceScreen();
    		for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
    			Preference preference = preferenceScreen.getPreference(i);
                profileFragment.updateSummary(preference, null);
    		}
    	}
	}


	/**
	 * Preference screen built from R.xml.profile. It registers itself as the change listener of
	 * its top-level preferences, so each edit refreshes the matching summary before the new value
	 * is stored.
	 */
	public static class ProfileDetailFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

		public static final int DEFAULT_VALUE = 0;


		/**
		 * Text preferences receive String.valueOf(object), so a null object becomes the text
		 * "null"; switches need a Boolean and fail with a cast error on any other type. Other
		 * preference types get only the summary update.
		 */
		public static void setPreferenceValue(ProfileDetailFragment profileDetailFragment, Preference preference, Object object) {
				
			if (preference instanceof EditTextPreference) {
				EditTextPreference editTextPreference = (EditTextPreference) preference;
				editTextPreference.setText(String.valueOf(object));
			} else if (preference instanceof SwitchPreference) {
				SwitchPreference switchPreference = (SwitchPreference) preference;
				switchPreference.setChecked((Boolean) object);
			}

            profileDetailFragment.updateSummary(preference, object);
		}

		/**
		 * newValue is the value about to be stored; null means the preference's current value is
		 * used instead. A null preference, for example a key missing from the XML, is ignored.
		 */
		public final void updateSummary(Preference preference, Object newValue) {
			
			if (preference == null) {
				return;
			}
			
			if (preference instanceof EditTextPreference) {
				
				EditTextPreference editTextPreference = (EditTextPreference) preference;
			  	// An empty newValue still counts as given, so "" is used rather than falling back
			  	// to getText.
			  	String value = (newValue == null) ? editTextPreference.getText() : String.valueOf(newValue);

				if (value == null) {
					value = "";
				}
				
				// An empty name, ip_address or username shows "Not set", and password always shows
				// "Hidden" whatever its length, so its text never appears. Example: username ""
				// gives "Not set", password "abc" gives "Hidden", port_number "" gives an empty
				// summary.
				if (((preference.getKey().equals("name") && value.length() == 0)) ||
					((preference.getKey().equals("ip_address") && value.length() == 0)) ||
					((preference.getKey().equals("username") && value.length() == 0))) {
												
					value = "Not set";
				} else if (editTextPreference.getKey().equals("password")) {
					value = "Hidden";
				}
				
				editTextPreference.setSummary(value);
			} else if (preference instanceof SwitchPreference) {
								
				SwitchPreference switchPreference = (SwitchPreference) preference;
				// Inside the change listener the switch still holds its old state, so the incoming
				// Boolean is preferred over isChecked.
				boolean value = (newValue != null) ? (Boolean) newValue : switchPreference.isChecked();

				switchPreference.setSummary(value ? "Enabled" : "Disabled");
			}
		}

		@Override
		public void onCreatePreferences(Bundle bundle, String s) {
			setPreferencesFromResource(R.xml.profile, s);

			// The bind listeners below shape the dialog's EditText each time it is shown; a key
			// missing from the XML just skips that setup.
			EditTextPreference namePreference = this.findPreference("name");
			if (namePreference != null) {

				namePreference.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
					@Override
					public void onBindEditText(EditText editText) {
						editText.setSingleLine(true);
					}
				});
			}
			
    		EditTextPreference ipAddressPreference = this.findPreference("ip_address");
			if (ipAddressPreference != null) {

				ipAddressPreference.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
					@Override
					public void onBindEditText(EditText editText) {
						editText.setHint("192.168.1.1 or example.com");
						editText.setSingleLine(true);
					}
				});
			}
			
			EditTextPreference portNumberPreference = this.findPreference("port_number");
			if (portNumberPreference != null) {

				portNumberPreference.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
					@Override
					public void onBindEditText(EditText editText) {
						// Numeric keyboard with the signed flag, so a minus sign can be typed;
						// saveProfile stores the value as text without parsing it.
						editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
						editText.setHint("80");
						// Places the cursor after any existing text.
						editText.setSelection(editText.getText().length());
					}
				});
			}
			
			EditTextPreference usernamePreference = this.findPreference("username");
			if (usernamePreference != null) {

				usernamePreference.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
					@Override
					public void onBindEditText(EditText editText) {
						editText.setSingleLine(true);
					}
				});
			}
			
			EditTextPreference passwordPreference = this.findPreference("password");
			if (passwordPreference != null) {

				passwordPreference.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
					@Override
					public void onBindEditText(EditText editText) {
						editText.setSingleLine(true);
					}
				});
			}
			
			// Only direct children of the screen get the listener, so a preference nested inside a
			// group would not refresh its summary on change.
			PreferenceScreen preferenceScreen = getPreferenceScreen();
			for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
				Preference preference = preferenceScreen.getPreference(i);
				preference.setOnPreferenceChangeListener(this);
			}
		}

		/**
		 * The summary is updated from the incoming value first; returning true lets every change
		 * be stored.
		 */
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			updateSummary(preference, newValue);
			return true;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_profile_detail, menu);
		return true;
	}

    /**
     * Used as the profile id when the intent has no "id" extra.
     */
    public static final int DEFAULT_ID = 0;

	/**
	 * Reads the fragment's fields, requires a non-empty name and address, then inserts or updates
	 * the row and finishes. Validation problems are thrown as Exceptions carrying user-facing
	 * messages and, like any other failure in the block, end in the toast with the activity still
	 * open.
	 */
	public final void saveProfile() {

        String name, ipAddress, portNumber;
        boolean useHttps, useLogin;
        String username, password;
        try {
        SQLiteDatabase writableDatabase = database.getWritableDatabase();

		PreferenceScreen preferenceScreen = profileFragment.getPreferenceScreen();

		// A text that was never set reads as null and becomes "" before the empty check; each cast
		// assumes the preference type that the XML gives this key.
		name = ((EditTextPreference) preferenceScreen.findPreference("name")).getText();
			if (name == null) {
				name = "";
			}

			if (name.length() == 0) {
                throw new Exception(getString(R.string.error_empty_profile_name));
			}

		ipAddress = ((EditTextPreference) preferenceScreen.findPreference("ip_address")).getText();
			if (ipAddress == null) {
				ipAddress = "";
			}

			if (ipAddress.length() == 0) {
                throw new Exception(getString(R.string.error_empty_ip_address));
			}

		// The port may be empty and is saved exactly as given.
		portNumber = ((EditTextPreference) preferenceScreen.findPreference("port_number")).getText();
			if (portNumber == null) {
				portNumber = "";
			}

		useHttps = ((SwitchPreference) preferenceScreen.findPreference("use_https")).isChecked();
		useLogin = ((SwitchPreference) preferenceScreen.findPreference("use_login")).isChecked();
		
		username = ((EditTextPreference) preferenceScreen.findPreference("username")).getText();
			if (username == null) {
				username = "";
			}

		password = ((EditTextPreference) preferenceScreen.findPreference("password")).getText();
			if (password == null) {
				password = "";
			}

			ContentValues contentValues = new ContentValues();
			contentValues.put("name", name);
			contentValues.put("ip_address", ipAddress);
			contentValues.put("port_number", portNumber);
			contentValues.put("use_https", (useHttps) ? 1 : 0);
			contentValues.put("use_login", (useLogin) ? 1 : 0);
			
			// With login off, both credential columns are written as empty even when the fields
			// still hold text.
			if (useLogin) {
				contentValues.put("username", username);
				contentValues.put("password", password);
			} else {
				contentValues.put("username", "");
				contentValues.put("password", "");
			}

			// Any action other than "insert" updates the row whose id equals profileId; if no row
			// matches, nothing changes but the screen still finishes.
			if (action.equals("insert")) {
				writableDatabase.insert("profiles", null, contentValues);
			} else {
				writableDatabase.update("profiles", contentValues, "id='" + String.valueOf(profileId) + "'", null);
			}

			finish();
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home runs the same save prompt as back, while item_save saves directly with no prompt.
		switch (item.getItemId()) {
			case android.R.id.home:
                onBackPressed();
                break;
                
			case R.id.item_save:
                saveProfile();
                break;
		}

		return super.onOptionsItemSelected(item);
	}
}
