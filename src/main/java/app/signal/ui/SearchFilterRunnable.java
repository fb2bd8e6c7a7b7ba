package app.signal.ui;

import app.signal.meter.ui.adapter.EventListAdapter;

import lorvirio.enigma.signal.meter.MainActivity.SearchTextOwner;

/**
 * Applies the search view's current query to the adapter.
 */
public class SearchFilterRunnable implements Runnable {
  public final SearchTextOwner owner;
  public final EventListAdapter adapter;

  public SearchFilterRunnable(SearchTextOwner owner, EventListAdapter adapter) {
    this.owner = owner;
    this.adapter = adapter;
  }

  @Override
  public void run() {
    // Filtering runs only while the search view is not iconified, and the full query text is passed.
    if (!this.owner.activity.searchView.isIconified()) {
      adapter.new EventFilter().filter(owner.activity.searchView.getQuery().toString());
    }
  }
}
