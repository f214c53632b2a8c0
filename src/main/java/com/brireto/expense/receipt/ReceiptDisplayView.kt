/*
 * Contained view that inflates the receipt display layout into itself from either constructor,
 * using the context as the ViewContainer when no container is given.
 */
package com.brireto.expense.receipt

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import com.brireto.R
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.ViewContainer

class ReceiptDisplayView : BaseContainedView {
    /**
     * The cast throws if there is no container and the context is not a ViewContainer.
     */
    val viewContainer = container ?: context as ViewContainer

    constructor(context: Context?, attributeSet: AttributeSet?) : super(context, attributeSet) {
        init()
    }

    constructor(context: Context?, container: ViewContainer?, arguments: Bundle?) : super(context, container, arguments) {
        init()
    }

    private fun init() {
        inflate(context, R.layout.view_receipt_display, this)
    }
}
