/*
 * Supplies count pages to a pager, each a new SectionFragment that learns its position from the
 * "section_number" argument. instantiateItem and destroyItem keep registeredFragments in step with
 * the fragments the base class holds at that moment. getRegisteredFragment therefore returns the
 * live page at a position, or null when that page does not exist. The behavior flag passed to the
 * base class resumes only the current page.
 */
package app.signal.meter.ui.adapter;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.signal.ui.SectionFragment;

/**
 * One SectionFragment a tab. The fragments that exist now are kept in registeredFragments by
 * position.
 */
public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
    public final int count;
    public final SparseArray<SectionFragment> registeredFragments = new SparseArray<>();

    public SectionsPagerAdapter(FragmentManager fragmentManager, int count) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        // The base class calls this only when it has no fragment for the position, so per-position
        // setup has to travel in the arguments.
        SectionFragment fragment = new SectionFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class may return a fragment restored from saved state instead of one made by
        // getItem, so registration happens here and not in getItem.
        SectionFragment fragment = (SectionFragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The entry is removed before the base class tears the fragment down, so lookups return
        // null from then on.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public SectionFragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }
}
