/*
 * Builds a CardView whose body is a transparent AppCompatButton filling the card, with a full-size
 * FrameLayout holding a centred ProgressBar beneath it. initialize reads text, colour and size
 * from the CardButton styleable, then adds the progress layer and the button; showProgress and
 * hideProgress toggle the layer.
 */
package com.brireto.ui

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.brireto.R
import com.brireto.utilities.setBackgroundColor as setBackgroundColorExt

/*
* A CardView holding a normal button.
* Can also show an indeterminate progress bar.  The view's android:id is passed on to the button.
* */
class CardButton : CardView {

    constructor(context: Context) : super(context) {
        initialize(null)
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs){
        initialize(attrs)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr){
        initialize(attrs)
    }

    lateinit var button: AppCompatButton
    lateinit var progress: FrameLayout;

    private fun initialize(attrs: AttributeSet?) {

        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.CardButton, 0, 0)

        button = AppCompatButton(context)

        button.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT)

        // Indexes 0, 1 and 2 are positions in the CardButton styleable array, read here as text,
        // text colour and text size.
        val text = a.getString(0)
        button.text = text

        // The 16sp default is converted to pixels first, for example 32px at a scaled density of
        // 2, and is then set with COMPLEX_UNIT_PX so it is not scaled a second time.
        val textSize = a.getDimension(2,
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, resources.displayMetrics))
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)

        val textColor = a.getColor(1, 0xFFFFFFFF.toInt())
        button.setTextColor(textColor)

        // The TypedArray must be recycled once it has been read, so nothing may use it after this
        // line.
        a.recycle()

        button.setBackgroundColorExt(ContextCompat.getColor(context, android.R.color.transparent))

        progress = FrameLayout(context)
        progress.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )

        val pb = ProgressBar(context)

        pb.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER)

        progress.addView(pb)

        hideProgress()

        // Progress is added before the button, so the button is drawn above it.
        this.addView(progress)

        this.addView(button)

        // Copies the card's id, which the View constructor reads from android:id, onto the button;
        // the one-argument constructor has no id to pass on.
        button.id = id
    }

    fun setText(stringResource: Int) {
        button.setText(stringResource)
    }

    fun setText(string: String) {
        button.text = string
    }

    fun showProgress() {
        progress.visibility = View.VISIBLE
        progress.isFocusable = true
        progress.isClickable  = false    }

    fun hideProgress() {
        progress.visibility = View.GONE
        progress.isFocusable = false
        progress.isClickable  = false
    }

    /**
     * The button fills the card and takes the touches, so the listener is set on it.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        button.setOnClickListener(l)
    }
}
