package com.brireto.library;

import android.widget.Toast;

import com.brireto.baseui.BaseContainedView;
import com.brireto.datamanagers.ActionListener;

/**
 * Save result of a form: runs the runnable on success, shows the error string on failure.
 */
public class FormSaveActionListener<T> implements ActionListener<T> {

    private final BaseContainedView view;
    private final Runnable onSuccess;

    public FormSaveActionListener(BaseContainedView view, Runnable onSuccess) {
        this.view = view;
        this.onSuccess = onSuccess;
    }

    @Override
    public void onSuccess(T object) {
        if (onSuccess != null) {
            onSuccess.run();
        }
    }

    @Override
    public void onError(String errMsg, int errId) {
        Toast.makeText(view.getContext(), errId, Toast.LENGTH_LONG).show();
    }
}
