/*
 * Confirmation dialog on AlertDialog with its own layout. Each constructor only stores the title,
 * message and an optional confirm callback. onCreate later inflates the layout, fills the texts
 * and wires the back, cancel and OK buttons to one shared listener. Back, cancel and a cancel of
 * the dialog all just dismiss it, while OK dismisses and then runs the callback. With no callback
 * the cancel button is hidden, so the dialog only acknowledges.
 */
package com.brireto.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.brireto.R;

public class ConfirmationDialog extends AlertDialog {

    private String mTitle;
    private String mMessage;
    private Runnable mOnConfirm;

    TextView  mTitleView;
    TextView  mMessageView;
    Button    mCancelButton;

    /**
     * init installs this as the cancel listener, so cancelling the dialog only dismisses it.
     */
    private DialogInterface.OnCancelListener mCancelListener =
        (dialogInterface) -> ConfirmationDialog.this.dismiss();

    public ConfirmationDialog(Context context, @StringRes int titleRes, @StringRes int messageRes, Runnable onConfirm) {
        // Passing true makes the dialog cancelable; the null listener is replaced by
        // mCancelListener in init.
        super(context, true, null);
        init(context.getString(titleRes), context.getString(messageRes), onConfirm);
    }

    public ConfirmationDialog(Context context, String title, String message, Runnable onConfirm) {
        super(context, true, null);
        init(title, message, onConfirm);
    }

    public ConfirmationDialog(Context context, Runnable onConfirm) {
        super(context, true, null);
        // getContext works here because the super call has already stored the context; the texts
        // fall back to the label_confirm and prompt_confirmation strings.
        init(getContext().getString(R.string.label_confirm), getContext().getString(R.string.prompt_confirmation), onConfirm);
    }

    public ConfirmationDialog(View view, @StringRes int titleRes, @StringRes int messageRes, Runnable onConfirm) {
        super(view.getContext(), true, null);
        init(view.getContext().getString(titleRes), view.getContext().getString(messageRes), onConfirm);
    }

    public ConfirmationDialog(View view, String title, String message, Runnable onConfirm) {
        super(view.getContext(), true, null);
        init(title, message, onConfirm);
    }

    public ConfirmationDialog(View view, Runnable onConfirm) {
        super(view.getContext(), true, null);
        init(getContext().getString(R.string.label_confirm), getContext().getString(R.string.prompt_confirmation), onConfirm);
    }

    private void init(String title, String message, Runnable onConfirm) {
        super.setOnCancelListener(mCancelListener);
        mTitle = title;
        mMessage = message;
        mOnConfirm = onConfirm;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm);

        mTitleView    = findViewById(R.id.dialog_title);
        mMessageView  = findViewById(R.id.dialog_message);
        mCancelButton = findViewById(R.id.dialog_cancel);

        // One listener serves all three buttons and branches on the clicked view's id.
        View.OnClickListener listener = v -> {
            if (v.getId() == R.id.dialog_back)
                onBackClick();
            else if (v.getId() == R.id.dialog_cancel)
                onCancelClick();
            else if (v.getId() == R.id.dialog_ok)
                onOkClick();
        };

        findViewById(R.id.dialog_back).setOnClickListener(listener);
        findViewById(R.id.dialog_cancel).setOnClickListener(listener);
        findViewById(R.id.dialog_ok).setOnClickListener(listener);

        // Texts are applied here rather than in the constructors because the views exist only
        // after setContentView.
        mTitleView.setText(mTitle);
        mMessageView.setText(mMessage);

        // Without a callback, OK and cancel would do the same thing, so cancel is hidden.
        if (mOnConfirm == null)
            mCancelButton.setVisibility(View.GONE);
    }

    void onBackClick() {
        dismiss();
    }

    void onCancelClick() {
        dismiss();
    }

    void onOkClick() {
        // The dialog is dismissed before the callback runs, so the callback starts with this
        // dialog already closing.
        dismiss();
        if (mOnConfirm != null)
            mOnConfirm.run();
    }

}
