/*
 * Backs a list view with service rows. items is the full list that the caller passes in, and
 * setItems refills it in place. filteredItems is the list that getCount, getItem and getView read.
 * EventFilter builds a new list from a snapshot of items, and publishResults swaps that list into
 * filteredItems and refreshes the view. Until a filter runs, or after setItems, filteredItems is
 * the very same list object as items, so every entry is shown.
 */
package app.signal.meter.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.TextView;

import app.signal.meter.ui.model.EventItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists services with their current event. items holds all of them, filteredItems those shown.
 */
public class EventListAdapter extends BaseAdapter {
    public final Context context;
    public final List<EventItem> items;
    public List<EventItem> filteredItems;

    public EventListAdapter(Context context, List<EventItem> items) {
        this.context = context;
        this.items = items;
        // Starts out sharing the caller's list object, so a change the caller makes to that list
        // shows up without a filter pass.
        this.filteredItems = items;
    }

    /**
     * Puts the new entries in place of the old ones and shows them all.
     */
    public void setItems(List<EventItem> newItems) {
        // Refills the shared list instead of replacing the reference, because items is final and
        // the caller keeps pointing at the same object.
        items.clear();
        items.addAll(newItems);
        // Drops any filter result, so a search that was active must run again to narrow the rows.
        filteredItems = items;
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public EventItem getItem(int position) {
        return filteredItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position in the shown list, so the same item gets another id once a
        // filter changes the rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // simple_list_item_2 supplies the text1 and text2 views that the next lines fill, and
            // a recycled row skips the inflation.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        EventItem item = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.name);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(item.description);
        return convertView;
    }

    /**
     * Keeps the items whose name contains the query, ignoring case; an empty query keeps all.
     */
    public class EventFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null constraint becomes "", which every non-null name contains, so all named items
            // pass. For example, "KULTUR" lowercases to "kultur" and matches "Café Kultur".
            String query = constraint == null ? "" : constraint.toString().toLowerCase();
            List<EventItem> result = new ArrayList<>();
            // Walks a copy taken at the start, so a setItems call on the UI thread during
            // filtering does not change the list being iterated.
            for (EventItem item : new ArrayList<>(items)) {
                // An item with a null name is left out even when the query is empty.
                if (item.name != null && item.name.toLowerCase().contains(query)) {
                    result.add(item);
                }
            }
            FilterResults results = new FilterResults();
            results.values = result;
            results.count = result.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the shown list, and notifyDataSetChanged makes the list view call getCount
            // and getView again for the new rows.
            filteredItems = (List<EventItem>) results.values;
            notifyDataSetChanged();
        }
    }
}
