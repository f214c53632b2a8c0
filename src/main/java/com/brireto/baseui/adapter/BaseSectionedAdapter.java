/*
 * Flattens an ordered list of sections, each a header followed by its items, into the single
 * position range a ListView adapter serves. Every lookup walks the sections from the start and
 * counts one slot per header and one per item, so getCount, getItem, getItemViewType and getView
 * must agree on that layout. Subclasses fill sections through addData and addSection, and they
 * draw rows in getHeaderView and getItemView.
 */
package com.brireto.baseui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSectionedAdapter<ITEM, HEADER> extends BaseAdapter {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    protected ArrayList<Section> mSections = new ArrayList<>();

    /**
     * Adds a section to the adapter. Sections should be displayed in the order in which you
     * place them. They will be displayed serially in the list view.
     *
     * @param data The data class which is displayed in the header of a section.
     */
    protected Section addSection(HEADER data) {
        Section section = new Section(data);
        mSections.add(section);
        return section;
    }

    public void clear() {
        mSections.clear();
    }

    @Override
    public int getCount() {
        // Two sections with 2 items and 1 item give 1+2+1+1 = 5 positions: 0 is the first header,
        // 1 and 2 are its items, 3 is the second header and 4 is its item.
        int getCount = 0;

        for (Section section : mSections) {
            // Each section has a header
            getCount++;

            // Each section also has N Item within it
            getCount += section.mItems.size();
        }

        return getCount;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two type constants, so the list recycles header views and item views
        // separately.
        return 2;
    }

    @Override
    public Object getItem(int position) {
        int sectionIndex = 0;
        for (Section section : mSections) {
            if (sectionIndex == position)
                return section;
            sectionIndex++;

            // At this point sectionIndex sits just past the header, so itemPos is the offset into
            // this section. For position 3 in the example above, itemPos is 2, which is not below
            // 2, so the walk moves on and returns the second header.
            int itemPos = position - sectionIndex;
            if (itemPos < section.mItems.size())
                return section.mItems.get(itemPos);
            sectionIndex += section.mItems.size();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        int sectionIndex = 0;
        for (Section section : mSections) {
            if (sectionIndex == position)
                return TYPE_HEADER;

            sectionIndex++;
            int itemIndex = position - sectionIndex;
            if (itemIndex < section.mItems.size())
                return TYPE_ITEM;

            sectionIndex += section.mItems.size();
        }
        // A position past the end reports a header type instead of failing.
        return TYPE_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int current = 0;

        ITEM item = null;
        Section s = null;

        for (Section section : mSections) {
            if (current == position) {
                s = section;
                break;
            }

            current++; // Account for header
            int item_index = position - current;
            if (item_index < section.mItems.size()) {
                item = section.mItems.get(item_index);
                break;
            }

            current += section.mItems.size(); // Was item
        }

        if (s != null) {
            return getHeaderView(s, convertView, parent);
        } else if (item != null) {
            return getItemView(item, convertView, parent, position);
        }

        // Reached when the position matches nothing or the item found is null, so the list still
        // gets a non-null view.
        return new View(parent.getContext());
    }

    protected abstract View getHeaderView(Section section, View convertView, ViewGroup parent);

    protected abstract View getItemView(ITEM item, View convertView, ViewGroup parent, int position);

    public abstract void addData(List<ITEM> objects);

    public boolean remove(ITEM item) {
        for (Section section : mSections) {
            // Only the first match is removed, and returning right away stops the loop from going
            // on over mSections after it changes.
            if (section.mItems.remove(item)) {
                if (section.mItems.size() == 0) {
                    // A section left empty is dropped along with its header.
                    mSections.remove(section);
                }
                notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    public class Section {
        public ArrayList<ITEM> mItems = new ArrayList<ITEM>();
        public HEADER mData;

        public Section(HEADER data) {
            this.mData = data;
        }
    }
}
