/*
 * Reacts to a delete result: success runs the optional callback, and failure shows a long toast.
 */
package com.brireto.library;

import android.content.Context;
import android.widget.Toast;

import com.brireto.baseui.BaseContainedView;
import com.brireto.datamanagers.ActionListener;

/**
 * Delete result of a form: runs the runnable on success, shows the error string on failure.
 */
public class FormDeleteActionListener implements ActionListener<Void> {

    private final Context context;
    private final BaseContainedView view;
    private final Runnable onSuccess;

    public FormDeleteActionListener(Context context, BaseContainedView view, Runnable onSuccess) {
        this.context = context;
        this.view = view;
        this.onSuccess = onSuccess;
    }

    @Override
    public void onSuccess(Void object) {
        if (onSuccess != null) {
            onSuccess.run();
        }
    }

    @Override
    public void onError(String errMsg, int errId) {
        // Uses the given context, or the view's when it is null. The toast shows the string
        // resource errId, and errMsg is not shown.
        Toast.makeText(context != null ? context : view.getContext(), errId, Toast.LENGTH_LONG).show();
    }
}
