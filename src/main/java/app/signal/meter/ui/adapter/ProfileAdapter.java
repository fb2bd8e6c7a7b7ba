/*
 * Binds a list of Profile objects to two-line rows: the name goes in text1 and the address, with
 * the port when there is one, goes in text2. The caller chooses the row layout. The adapter reads
 * profiles directly on each call, so whoever changes that list must call notifyDataSetChanged. A
 * row's check state follows the profile's selected flag, but only when the layout's text1 view
 * implements Checkable.
 */
package app.signal.meter.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.TextView;

import app.signal.meter.ui.model.Profile;

import java.util.List;

/**
 * Lists profiles by name and address. A row layout whose first text is checkable marks the
 * selected profile.
 */
public class ProfileAdapter extends BaseAdapter {
    public final Context context;
    public final List<Profile> profiles;
    public final int rowLayout;

    public ProfileAdapter(Context context, List<Profile> profiles) {
        // The default layout's text1 is a plain TextView, so rows built from it show no check
        // mark.
        this(context, profiles, android.R.layout.simple_list_item_2);
    }

    public ProfileAdapter(Context context, List<Profile> profiles, int rowLayout) {
        this.context = context;
        this.profiles = profiles;
        this.rowLayout = rowLayout;
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    @Override
    public Profile getItem(int position) {
        return profiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the database id as the item id, so click listeners receive the row id rather than
        // the position.
        return profiles.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        }
        Profile profile = getItem(position);
        TextView nameView = convertView.findViewById(android.R.id.text1);
        nameView.setText(profile.name);
        // The check state is set on every bind, false included, so a recycled row does not keep
        // the mark of the profile it showed before.
        if (nameView instanceof Checkable) {
            ((Checkable) nameView).setChecked(profile.selected);
        }
        String address = profile.ipAddress;
        if (profile.portNumber != null && !profile.portNumber.equals("")) address += ":" + profile.portNumber;
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(address);
        return convertView;
    }
}
