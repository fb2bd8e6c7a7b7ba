/*
 * A Volley StringRequest that adds an Authorization header from the activity's currentProfile at
 * the moment headers are fetched. When login is disabled, the request goes out with an empty
 * header map.
 */
package app.signal.ui;

import android.util.Base64;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import lorvirio.enigma.signal.meter.MainActivity;

import java.util.HashMap;
import java.util.Map;

public class BasicAuthStringRequest extends StringRequest {

  public final MainActivity activity;

  public BasicAuthStringRequest(MainActivity activity, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
    super(method, url, listener, errorListener);
    this.activity = activity;
  }

  /**
   * Builds a new header map on each call. Authorization is added only when the current profile has
   * login enabled.
   */
  @Override
  public Map<String, String> getHeaders() {
    Map<String, String> headers = new HashMap<>();
    if (activity.currentProfile.useLogin) {
      // getBytes() uses the platform default charset before Base64 encoding, so non-ASCII
      // usernames or passwords depend on that charset.
      String credentials = activity.currentProfile.username + ":" + activity.currentProfile.password;
      String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
      headers.put("Authorization", auth);
    }
    return headers;
  }
}
