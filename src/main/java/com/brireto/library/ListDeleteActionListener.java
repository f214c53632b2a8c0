package com.brireto.library;

import android.widget.Toast;

import com.brireto.baseui.BaseListView;
import com.brireto.datamanagers.ActionListener;

/**
 * Delete result of a list row. The list is refreshed either way, so a refused delete brings the row
 * back.
 */
public class ListDeleteActionListener implements ActionListener<Void> {

    private final BaseListView<?> listView;

    public ListDeleteActionListener(BaseListView<?> listView) {
        this.listView = listView;
    }

    @Override
    public void onSuccess(Void object) {
        listView.refresh();
    }

    @Override
    public void onError(String errMsg, int errId) {
        Toast.makeText(listView.getContext(), errId, Toast.LENGTH_LONG).show();
        listView.refresh();
    }
}
