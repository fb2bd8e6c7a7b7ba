/*
 * Handles the reply to a zap request: the XML result is decoded and converted to JSON, and a true
 * e2state opens the signal screen with the entry's name and the selected profile id. A false state
 * is turned into a JSONException, so a refused zap and a malformed reply both end in the same
 * error toast.
 */
package app.signal.ui;

import android.content.Intent;

import com.android.volley.Response;

import app.signal.meter.ui.model.EventItem;

import lorvirio.enigma.signal.meter.MainActivity;
import lorvirio.enigma.signal.meter.R;
import lorvirio.enigma.signal.meter.SignalActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class ZapResponseListener implements Response.Listener<String> {
  public final MainActivity activity;
  public final EventItem entry;

  public ZapResponseListener(MainActivity activity, EventItem entry) {
    this.activity = activity;
    this.entry = entry;
  }

  @Override
  public void onResponse(String response) {
    try {
      JSONObject resultObject = XML.toJSONObject(Utf8Reply.decode(response)).getJSONObject("e2simplexmlresult");
      if (resultObject.getBoolean("e2state")) {
        Intent intent = new Intent(activity, SignalActivity.class);
        // With no current profile, the signal screen is not started and no message is shown.
        if (activity.currentProfile != null) {
          intent.putExtra("name", entry.name);
          intent.putExtra("selectedProfileID", activity.selectedProfileId);
          activity.startActivity(intent);
        }
      } else {
        throw new JSONException(activity.getString(R.string.error_zap));
      }
    } catch (JSONException e) {
      final String errorMessage = activity.getString(R.string.error_pattern, e.getMessage());
      activity.showToast(errorMessage);
    }
  }
}
