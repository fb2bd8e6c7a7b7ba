/*
 * Parses an XML event-list reply into EventItem entries and shows them in the fragment for one
 * pager section. The reply is decoded with Utf8Reply and converted to JSON, and the e2event
 * elements are turned into an array before each one is read. Any parse failure shows a toast built
 * from the error pattern instead of updating the list.
 */
package app.signal.ui;

import com.android.volley.Response;

import app.signal.meter.ui.adapter.EventListAdapter;
import app.signal.meter.ui.model.EventItem;

import lorvirio.enigma.signal.meter.MainActivity;
import lorvirio.enigma.signal.meter.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class EventListListener implements Response.Listener<String> {
  public final MainActivity activity;
  public final int position;

  public EventListListener(MainActivity activity, int position) {
    this.activity = activity;
    this.position = position;
  }

  @Override
  public void onResponse(String response) {
    try {
      JSONArray array = null;
      final JSONObject eventListObject = XML.toJSONObject(Utf8Reply.decode(response)).optJSONObject("e2eventlist");
      if (eventListObject != null) {
        array = eventListObject.optJSONArray("e2event");
        if (array == null) {
          // A single event is parsed as an object, not as an array
          array = new JSONArray();
          array.put(eventListObject.optJSONObject("e2event"));
        }
      }
      // Covers a reply without an e2eventlist element: the loop below then runs zero times and the
      // fragment gets an empty list.
      if (array == null) {
        array = new JSONArray();
      }

      ArrayList<EventItem> newEntries = new ArrayList<>();
      for (int i = 0, count = array.length(); i < count; i++) {
        // getJSONObject and getString throw JSONException when an entry or one of the three fields
        // is missing. That aborts the whole update, so no partial list is shown.
        JSONObject entryObject = array.getJSONObject(i);
        EventItem entry = new EventItem();
        entry.name = entryObject.getString("e2eventservicename");
        entry.description = entryObject.getString("e2eventtitle");
        entry.reference = entryObject.getString("e2eventservicereference");
        newEntries.add(entry);
      }
      // Show the loaded events in the fragment of this section
      SectionFragment fragment = activity.pagerAdapter.getRegisteredFragment(position);
      // When no fragment is registered for this position, the parsed entries are discarded.
      if (fragment != null) {
        EventListAdapter adapter = fragment.adapter;
        adapter.setItems(newEntries);
        adapter.notifyDataSetChanged();
      }
    } catch (JSONException e) {
      final String errorMessage = activity.getString(R.string.error_pattern, e.getMessage());
      activity.showToast(errorMessage);
    }
  }
}
