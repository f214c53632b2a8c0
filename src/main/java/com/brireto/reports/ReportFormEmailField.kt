/*
 * An email input row whose whole state is the nullable email property. When it is null, the text
 * field is gone and an add icon shows. When it is non-null, the field shows that text and a remove
 * icon appears. Tapping the icon switches between the two states, opening the keyboard on add and
 * calling the registered removal callback on remove.
 */
package com.brireto.reports

import android.content.Context
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView

import com.brireto.R

class ReportFormEmailField : FrameLayout {
    internal lateinit var emailTV: EditText;
    private lateinit var iconImageView: ImageView
    internal var onRemove: (() -> Unit)? = null

    /**
     * Every assignment, including those from the icon's click handler, refreshes both the field
     * and the icon.
     */
    var email: String? = null
        set(value) {
            field = value
            updateText()
            updateIcon()
        }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    /**
     * The views are looked up before updateIcon and updateText run, because both read the lateinit
     * fields.
     */
    private fun init() {
        inflate(context, R.layout.view_report_email_field, this)
        emailTV = findViewById(R.id.text_email_field)
        iconImageView = findViewById(R.id.icon_email_field)
        iconImageView.setOnClickListener {
            if (email == null) {
                // An empty string rather than null makes the field visible and empty, ready for
                // typing.
                email = ""
                emailTV.requestFocus()
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY)
            } else {
                email = null
                // The callback runs after email is already null, so it sees the cleared state.
                onRemove?.invoke()
            }
        }
        updateIcon()
        updateText()
    }

    fun setOnTextChangedListener(textWatcher: TextWatcher) {
        emailTV.addTextChangedListener(textWatcher)
    }

    fun setOnRemoveEmailListener(index: Int, onRemove: () -> Unit) {
        this.onRemove = onRemove
    }

    private fun updateText() {
        if (email == null) {
            emailTV.visibility = View.GONE
        } else {
            // The text is set only when it differs. Calling setText would reset the cursor and
            // fire the TextWatchers added through setOnTextChangedListener, even for text that is
            // unchanged.
            if (emailTV.text.toString() != email) {
                emailTV.setText(email)
            }
            emailTV.visibility = View.VISIBLE
        }
    }

    private fun updateIcon() {
        if (email == null) {
            iconImageView.setImageResource(R.drawable.ic_add_circle_outline)
        } else {
            iconImageView.setImageResource(R.drawable.ic_remove_circle_outline)
        }
    }
}
