/*
 * A list click handler that makes the tapped profile current. It updates the button label,
 * remembers and persists the profile id, closes the profile dialog and reloads the bouquets.
 */
package app.signal.ui;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import lorvirio.enigma.signal.meter.MainActivity;

public class ProfileClickListener implements AdapterView.OnItemClickListener {
  public final MainActivity activity;

  public ProfileClickListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // position indexes profileAdapter.profiles directly, so the adapter's list order must match
    // the rows shown.
    activity.currentProfile = activity.profileAdapter.profiles.get(position);
    activity.profileButton.setText(activity.currentProfile.name);
    activity.selectedProfileId = activity.currentProfile.id;
    // Put current profile id into SharedPreferences
    SharedPreferences.Editor editor = activity.prefs.edit();
    // The id is stored rather than the position, so the saved choice does not depend on where the
    // profile sits in the list.
    editor.putInt("selected_profile_id", activity.selectedProfileId);
    editor.apply();
    activity.profileDialog.dismiss();
    activity.loadBouquets();
  }
}
