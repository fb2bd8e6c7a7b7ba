/*
 * A dialog button handler that opens the profiles screen for a result under request code 2.
 */
package app.signal.ui;

import android.content.DialogInterface;
import android.content.Intent;

import lorvirio.enigma.signal.meter.MainActivity;
import lorvirio.enigma.signal.meter.ProfilesActivity;

public class OpenProfilesClickListener implements DialogInterface.OnClickListener {
  public final MainActivity activity;

  public OpenProfilesClickListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    Intent intent = new Intent(activity, ProfilesActivity.class);
    // The dialog is not dismissed here, and request code 2 identifies this launch when the result
    // comes back.
    activity.startActivityForResult(intent, 2);
  }
}
