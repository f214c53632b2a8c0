/*
 * Adds an add button to a list screen; pressing it opens a two-item chooser offering a new receipt
 * or a new expense without one. Both choices navigate through the given container with a slide up
 * and down transition.
 */
package com.brireto.expense

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton

import androidx.appcompat.app.AlertDialog

import com.brireto.R
import com.brireto.application.BriretoApplication
import com.brireto.baseui.BaseViewContainerActivity
import com.brireto.baseui.ViewContainer
import com.brireto.expense.receipt.ReceiptActivity
import com.brireto.realm.User

object ExpenseListAddButtonDelegate {

    fun makeActionButtons(container: ViewContainer, parent: FrameLayout) {
        // Inflating with parent as the root attaches the layout and returns parent, so the button
        // is looked up inside it.
        val add: ImageButton = View.inflate(parent.context, R.layout.view_add, parent).findViewById(R.id.add)
        (add.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT

        add.setOnClickListener {
            AlertDialog.Builder(parent.context, R.style.BriretoAlertDialog).setItems(arrayOf<CharSequence>(parent.context.resources.getString(R.string.label_new_receipt),
                    parent.context.resources.getString(R.string.create_new_expense_without_receipt))) { _, position ->
                when (position) {
                    0 -> container.goTo(ReceiptActivity::class.java, BaseViewContainerActivity.slideUpDown)
                    1 -> {
                        // The current user's token is read inside use, so the realm is closed
                        // before the form opens.
                        val token = BriretoApplication.realm.use {
                            User.tokenString(User.getCurrent(it))
                        }
                        container.goTo(ExpenseFormVG(-100, token), BaseViewContainerActivity.slideUpDown)
                    }
                }
            }.show()
        }
    }
}
