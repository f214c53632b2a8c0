/*
 * Provides a framed selector row with a label, a value and an icon, all inflated from one layout.
 * The constructors that take attributes fill those three views from the FormListSelector styled
 * attributes. setText changes the value with a slide animation rather than replacing it at once.
 */
package com.brireto

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

class FormListSelector : FrameLayout {
    constructor(context: Context) : super(context) {
        inflate(context, R.layout.form_list_selector, this)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // The layout is always inflated; the styled attributes are applied only when they are
        // given.
        inflate(context, R.layout.form_list_selector, this)
        if (attrs != null) {
            // Indices follow the styleable: 2 fills the label, 1 the value and 0 the icon, and the
            // array must be recycled once read.
            val array = context.theme.obtainStyledAttributes(attrs, R.styleable.FormListSelector, 0, 0)
            findViewById<TextView>(R.id.selectorLabel).text = array.getString(2)
            findViewById<TextView>(R.id.selectorValue).text = array.getString(1)
            findViewById<ImageView>(R.id.selectorIcon).setImageDrawable(array.getDrawable(0))
            array.recycle()
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.form_list_selector, this)
        if (attrs != null) {
            val array = context.theme.obtainStyledAttributes(attrs, R.styleable.FormListSelector, 0, 0)
            findViewById<TextView>(R.id.selectorLabel).text = array.getString(2)
            findViewById<TextView>(R.id.selectorValue).text = array.getString(1)
            findViewById<ImageView>(R.id.selectorIcon).setImageDrawable(array.getDrawable(0))
            array.recycle()
        }
    }

    /**
     * Slides the value down by half this view's height, swaps the text there, then slides it back.
     * With a height of 80 px it moves to 40 and returns to 0. The equality check reads the text
     * shown now, so a repeat call made during an animation is not skipped.
     */
    fun setText(string: String) {
        if (string == findViewById<TextView>(R.id.selectorValue).text.toString()) return
        findViewById<TextView>(R.id.selectorValue).animate().translationY(this.height / 2F).withEndAction {
            println("SET ME TEXT END: SET TO $string")
            findViewById<TextView>(R.id.selectorValue).text = string
            findViewById<TextView>(R.id.selectorValue).translationY = this.height / 2F
            findViewById<TextView>(R.id.selectorValue).animate().translationY(0F).withEndAction {
            }
        }
    }
}
