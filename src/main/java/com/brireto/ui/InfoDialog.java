/*
 * A one-button message dialog whose title and message are fixed at construction, either given as
 * strings, loaded from resource ids or defaulted to the confirmation strings. They are applied to
 * the layout in onCreate. Every way out of the dialog, whether the back button, the OK button or a
 * cancel, dismisses it and then runs the optional onConfirm callback. Constructors that take a
 * View use it only to obtain a Context.
 */
package com.brireto.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brireto.R;

public class InfoDialog extends AlertDialog {
    private String mTitle;
    private String mMessage;
    private Runnable mOnConfirm;

    TextView mTitleView;
    TextView mMessageView;
    Button mCancelButton;

    /**
     * Makes a cancel, such as the system back key on this cancelable dialog, end the same way as
     * the buttons: dismiss, then run the callback when one was given.
     */
    private OnCancelListener mCancelListener = new OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dismiss();
            if (mOnConfirm != null) {
                mOnConfirm.run();
            }
        }
    };

    @SuppressWarnings("deprecation")
    public InfoDialog(Context context, String title, String message, @Nullable Runnable onConfirm) {
        // Passing true makes the dialog cancelable; the null listener here is replaced by the one
        // init installs, which is what reacts to a cancel.
        super(context, true, null);
        init(title, message, onConfirm);
    }

    @SuppressWarnings("deprecation")
    public InfoDialog(Context context, @Nullable Runnable onConfirm) {
        super(context, true, null);
        init(getContext().getString(R.string.label_confirm),
                getContext().getString(R.string.prompt_confirmation),
                onConfirm);
    }

    @SuppressWarnings("deprecation")
    public InfoDialog(Context context, int titleRid, int messageRid, @Nullable Runnable onConfirm) {
        super(context, true, null);
        init(context.getString(titleRid), context.getString(messageRid), onConfirm);
    }

    @SuppressWarnings("deprecation")
    public InfoDialog(View rootView, String title, String message, @Nullable Runnable onConfirm) {
        super(rootView.getContext(), true, null);
        init(title, message, onConfirm);
    }

    @SuppressWarnings("deprecation")
    public InfoDialog(View rootView, @Nullable Runnable onConfirm) {
        super(rootView.getContext(), true, null);
        init(getContext().getString(R.string.label_confirm),
                getContext().getString(R.string.prompt_confirmation),
                onConfirm);
    }

    @SuppressWarnings("deprecation")
    public InfoDialog(View rootView, int titleRid, int messageRid, @Nullable Runnable onConfirm) {
        super(rootView.getContext(), true, null);
        init(rootView.getContext().getString(titleRid), rootView.getContext().getString(messageRid), onConfirm);
    }

    /**
     * Only stores values, because the views don't exist until onCreate runs; onCreate then reads
     * mTitle and mMessage into them.
     */
    private void init(String title, String message, @Nullable Runnable onConfirm) {
        super.setOnCancelListener(mCancelListener);
        mTitle = title;
        mMessage = message;
        mOnConfirm = onConfirm;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_confirm);
        mTitleView = findViewById(R.id.dialog_title);
        mMessageView = findViewById(R.id.dialog_message);
        mCancelButton = findViewById(R.id.dialog_cancel);

        // One listener serves both buttons and picks the handler by view id; a click on any other
        // view does nothing.
        View.OnClickListener buttonOnClick = (v) -> {
            if (v.getId() == R.id.dialog_back) {
                onBackClick();
            } else if (v.getId() == R.id.dialog_ok) {
                onOkClick();
            }
        };
        findViewById(R.id.dialog_back).setOnClickListener(buttonOnClick);
        findViewById(R.id.dialog_ok).setOnClickListener(buttonOnClick);

        mTitleView.setText(mTitle);
        mMessageView.setText(mMessage);
        // The layout's cancel button is hidden, so it can't be pressed.
        mCancelButton.setVisibility(View.GONE);
    }

    void onBackClick() {
        dismiss();
        if (mOnConfirm != null) {
            mOnConfirm.run();
        }
    }

    /**
     * Has the same effect as onBackClick. dismiss() doesn't trigger the cancel listener, so the
     * callback isn't run a second time through it.
     */
    void onOkClick() {
        dismiss();
        if (mOnConfirm != null) {
            mOnConfirm.run();
        }
    }
}
