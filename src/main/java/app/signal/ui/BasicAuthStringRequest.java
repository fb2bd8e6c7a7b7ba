package app.signal.ui;

import android.util.Base64;

import c.a.b.p;

import lorvirio.enigma.signal.meter.MainActivity;

import java.util.HashMap;
import java.util.Map;

public class BasicAuthStringRequest extends c.a.b.w.i {

  public final MainActivity activity;

  public BasicAuthStringRequest(MainActivity activity, int method, String url, p.b_2 listener, p.a_2 errorListener) {
    super(method, url, listener, errorListener);
    this.activity = activity;
  }

  /**
   * Builds a new header map on each call. Authorization is added only when the current profile has
   * auth enabled.
   */
  @Override
  public Map<String, String> i() {
    Map<String, String> headers = new HashMap<>();
    if (activity.currentProfile.authEnabled) {
      String credentials = activity.currentProfile.username + ":" + activity.currentProfile.password;
      // NO_WRAP keeps the value on one header line. For example, "user:pass" becomes "Basic
      // dXNlcjpwYXNz".
      String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
      headers.put("Authorization", auth);
    }
    return headers;
  }
}
