package app.signal.ui;

import c.a.b.p;
import c.a.b.t;

import lorvirio.enigma.signal.meter.MainActivity;
import lorvirio.enigma.signal.meter.R;

/**
 * Shows any request error as a toast formatted through error_pattern.
 */
public class ShowErrorHandler implements p.a_2 {

  public final MainActivity activity;

  public ShowErrorHandler(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void a(t error) {
    final String errorMessage = activity.getString(R.string.error_pattern, error.getMessage());
    activity.showToast(errorMessage);

  }
}
