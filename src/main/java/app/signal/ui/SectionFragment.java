/*
 * A fragment for one pager section that shows a swipe-to-refresh list of services. The section
 * number from its arguments selects the service list behind the adapter and is passed back to the
 * activity on refresh. Tapping a row asks the activity to zap with the clicked adapter and
 * position.
 */
package app.signal.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.signal.meter.ui.adapter.EventListAdapter;

import lorvirio.enigma.signal.meter.MainActivity;
import lorvirio.enigma.signal.meter.R;

public class SectionFragment extends Fragment {
  public EventListAdapter adapter;
  public MainActivity activity;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_main, container, false);
    Bundle args = getArguments();
    // Without arguments, no adapter or listeners are set up and adapter stays null.
    if (args != null) {
      // A missing key falls back to section 0.
      int sectionNumber = args.getInt("section_number", 0);
      SwipeRefreshLayout swipeLayout = rootView.findViewById(R.id.swipe_refresh);
      swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
          activity.loadServices(sectionNumber, "refresh");
        }
      });
      final ListView listView = rootView.findViewById(R.id.list);
      // This relies on activity having been set in onCreate before this method runs.
      adapter = new EventListAdapter(getActivity(), activity.serviceLists.get(sectionNumber));
      listView.setAdapter(adapter);
      listView.setClickable(true);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // The adapter is taken from the parent view rather than from the field, so the click
          // uses the adapter that is actually attached to this list.
          activity.zap((EventListAdapter) parent.getAdapter(), position);
        }
      });
    }
    return rootView;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // onCreate runs before onCreateView, so activity is set before the view code and its listeners
    // use it.
    activity = (MainActivity) getActivity();
  }
}
