/*
 * A dialog click handler that stores the chosen item index as the list category, persists it,
 * closes the dialog and reloads the bouquets.
 */
package app.signal.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import lorvirio.enigma.signal.meter.MainActivity;

public class CategoryClickListener implements DialogInterface.OnClickListener {
  public final MainActivity activity;

  public CategoryClickListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The item index is stored as the list type without mapping, so the order of the dialog items
    // defines the list-type numbers.
    activity.listType = which;
    // Put selected list type into SharedPreferences
    SharedPreferences.Editor editor = activity.prefs.edit();
    editor.putInt("category", activity.listType);
    editor.apply();
    dialog.dismiss();
    activity.loadBouquets();
  }
}
