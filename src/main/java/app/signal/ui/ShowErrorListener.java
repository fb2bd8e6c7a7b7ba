/*
 * Reports a failed Volley request by formatting the error's message into the error_pattern string
 * and showing the result through the activity's showToast.
 */
package app.signal.ui;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import lorvirio.enigma.signal.meter.MainActivity;
import lorvirio.enigma.signal.meter.R;

public class ShowErrorListener implements Response.ErrorListener {

  public final MainActivity activity;

  public ShowErrorListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onErrorResponse(VolleyError error) {
    final String errorMessage = activity.getString(R.string.error_pattern, error.getMessage());
    activity.showToast(errorMessage);

  }
}
