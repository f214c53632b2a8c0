/*
 * A two-option segmented control that fills its two labels from styled attributes. On a tap it
 * slides a selection card and animates both label colours. Taps only work after the view is
 * attached, because the click handlers are set then. clickListener records the tapped view's id
 * and calls selectedFirst or selectedSecond. Those notify the Listener with position 0 or 1 before
 * the animations start.
 */
package com.brireto.ui

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.BounceInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.brireto.R
import com.brireto.utilities.Interpolate

class BriretoSegmentControl : FrameLayout {

    lateinit var firstOption: TextView
    lateinit var secondOption: TextView
    lateinit var selectorLayout: ConstraintLayout
    // Holds the view id of the selected option
    var currentlySelectedIndex: Int = 0
    private var controlListener: Listener? = null
    /**
     * Both colours are resolved once in initialize and serve as the two ends of every text colour
     * animation.
     */
    var blueColor: Int = 0
    var whiteColor: Int = 0


    constructor(context: Context) : super(context) {
        initialize(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
            context,
            attrs,
            defStyleAttr
    ) {
        initialize(attrs)
    }


    private fun initialize(attrs: AttributeSet?) {
        // Inflation must come first, because the findViewById lookups below search the children it
        // adds to this control.
        View.inflate(context, R.layout.segmented_control, this)
        blueColor = ContextCompat.getColor(
                context,
                R.color.briretoDarkBlue
        )
        whiteColor = ContextCompat.getColor(
                context,
                R.color.white
        )
        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.BriretoSegmentControl, 0, 0)

        firstOption = findViewById(R.id.firstOption)
        secondOption = findViewById(R.id.secondOption)
        selectorLayout = findViewById(R.id.anything)

        // Indices 0 and 1 follow the attribute order in R.styleable.BriretoSegmentControl.
        firstOption.text = attributes.getText(0)
        secondOption.text = attributes.getText(1)
        // Recycling releases the TypedArray, so both labels must be read before this call.
        attributes.recycle()

    }

    fun setListener(listener: Listener) {
        controlListener = listener
    }

    private fun whiteToBlue(textView: TextView) {
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        // The animator runs from 0 to 1 over the platform short animation time. Each frame passes
        // the fraction to Interpolate.rgb with white as the start and blue as the end, and sets
        // the result as the text colour.
        animator.addUpdateListener {
            val color = Interpolate.rgb(whiteColor, it.animatedValue as Float, blueColor)
            textView.setTextColor(color)
        }
        animator.start()
    }
    /**
     * Mirror of whiteToBlue, starting at blueColor and ending at whiteColor.
     */
    private fun blueToWhite(textView: TextView) {
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        animator.addUpdateListener {
            val color = Interpolate.rgb(blueColor, it.animatedValue as Float, whiteColor)
            textView.setTextColor(color)
        }
        animator.start()        }

    fun selectedFirst() {
        // The listener hears of the change before any animation starts; the first option's text
        // goes to white and the second's to blue.
        controlListener?.onControlUpdated(0)
        findViewById<CardView>(R.id.selected_card_view).animate()
                .setDuration(resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
                .translationX(0f)
                .setInterpolator(BounceInterpolator())
                .start()
        whiteToBlue(secondOption)
        blueToWhite(firstOption)
    }

    fun selectedSecond() {
        controlListener?.onControlUpdated(1)
        findViewById<CardView>(R.id.selected_card_view).animate()
                .setDuration(resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
                .translationX(findViewById<CardView>(R.id.selected_card_view).width.toFloat())
                .setInterpolator(BounceInterpolator())
                .start()
        whiteToBlue(firstOption)
        blueToWhite(secondOption)
    }

    /**
     * The field starts at 0, which no resource id equals, so the first tap on either option runs
     * its selection; repeated taps on the selected option do nothing. Any view other than
     * firstOption is treated as the second option.
     */
    val clickListener = { v: View ->
        if (v.id != currentlySelectedIndex) {
            currentlySelectedIndex = v.id
            if (v.id == R.id.firstOption) selectedFirst() else selectedSecond()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Calling selectedFirst or selectedSecond directly does not update currentlySelectedIndex;
        // only this click path does.
        firstOption.setOnClickListener(clickListener)
        secondOption.setOnClickListener(clickListener)
    }

    interface Listener {
        fun onControlUpdated(selectedPosition: Int)
    }
}
