/*
 * Compound view that inflates view_dictate_input into itself and exposes its input container, text
 * field and dictate button as non-null properties.
 */
package com.brireto.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.brireto.R

class DictateInput : FrameLayout {
    val inputContainer: FrameLayout
    val inputText: EditText
    val dictateAction: FloatingActionButton

    /**
     * The init block runs after whichever super constructor was chosen, so context is ready and
     * all three views are found before any constructor returns.
     */
    init {
        View.inflate(context, R.layout.view_dictate_input, this)
        inputContainer = findViewById(R.id.inputLayout)
        inputText = findViewById(R.id.input)
        dictateAction = findViewById(R.id.dictateButton)
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrSet: AttributeSet?) : super(context, attrSet)
    constructor(context: Context, attrSet: AttributeSet?, defInt: Int) : super(
        context,
        attrSet,
        defInt
    )
}
