package com.brireto.ui;

/**
 * Callback for list items; each call carries the item and its group number.
 */
public interface ListItemClickListener<T> {
    /** Called when item is clicked */
    void onItemClicked(T item, int groupNum);
    /** Called when item is long clicked */
    void onItemLongClicked(T item, int groupNum);
}
