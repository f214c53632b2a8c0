/*
 * Shows a form for adding or editing one category, with a name entry and a radio group of types.
 * When the arguments carry a nonzero id, the form loads that category and fills the fields;
 * otherwise it starts empty with the general type checked. Save builds a new Category from the
 * fields and hands it to the data manager, while delete asks for confirmation first. Both are
 * refused with a toast while background sync runs, and both pass listeners that share one runnable
 * calling finish.
 */
package com.brireto.expense

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import com.brireto.R
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.ViewContainer
import com.brireto.datamanagers.CategoryDataManager
import com.brireto.library.FormDeleteActionListener
import com.brireto.library.FormSaveActionListener
import com.brireto.realm.Category
import com.brireto.server.BriretoBackgroundSyncService
import com.brireto.ui.ConfirmationDialog
import com.brireto.ui.EntryTextView

class CategoryFormView(context: Context, container: ViewContainer, arguments: Bundle) : BaseContainedView(context, container, arguments) {

    private val mCategoryDataManager = CategoryDataManager(this)

    /**
     * Handed to both listeners below; running it calls finish on this view.
     */
    private var actionRunnable: Runnable? = Runnable { this@CategoryFormView.finish() }
    private var deleteActionListener: FormDeleteActionListener? = null
    private var formSaveActionListener: FormSaveActionListener<Category>? = null

    private val mTitleView: TextView
    private val mNameView: EntryTextView
    private val mTypeRadioGroup: RadioGroup
    /**
     * Zero means a new category, and any other value is the id being edited; make copies it into
     * the saved Category.
     */
    private var mId: Long = 0

    init {
        // The listeners are built before inflation and take the runnable while it is still set.
        deleteActionListener = FormDeleteActionListener(mContext, this, actionRunnable)
        formSaveActionListener = FormSaveActionListener(this, actionRunnable)

        inflate(this.context, R.layout.view_category_form, this)

        mTitleView = findViewById<TextView>(R.id.category_form_title)
        mNameView = findViewById<EntryTextView>(R.id.category_form_name)
        mTypeRadioGroup = findViewById<RadioGroup>(R.id.category_form_type)

        // A missing extra yields 0, so the form opens in add mode.
        mId = mArguments.getLong(EXTRA_ID, 0)

        if (mId != 0L) {
            val category = mCategoryDataManager.getFromId(mId)
            mNameView.setText(category.name)
            // Unknown types fall back to the general type
            val typePos = Category.TYPES.indexOf(category.type)
            // TYPE_IDS and Category.TYPES share positions, so position 1 is the general button; a
            // type absent from TYPES gives -1 and checks TYPE_IDS[1].
            mTypeRadioGroup.check(TYPE_IDS[if (typePos < 0) 1 else typePos])
            mTitleView.setText(R.string.label_category_edit)
        } else {
            mTitleView.setText(R.string.label_category_add)
            mTypeRadioGroup.check(R.id.category_form_type_general)
        }

        // Routes the four buttons by id, and any other id does nothing.
        val clickListener: (View) -> Unit = {view -> when (view.id) {
            R.id.back -> onBackClick()
            R.id.save_block_cancel -> onCancelClick()
            R.id.save_block_delete -> onDeleteClick()
            R.id.save_block_save -> onSaveClick()
        }}

        findViewById<View>(R.id.back).setOnClickListener(clickListener)
        findViewById<View>(R.id.save_block_cancel).setOnClickListener(clickListener)
        findViewById<View>(R.id.save_block_delete).setOnClickListener(clickListener)
        findViewById<View>(R.id.save_block_save).setOnClickListener(clickListener)
    }

    /**
     * Builds a fresh Category from the fields instead of changing the loaded one. With no radio
     * button checked the id is -1, indexOf gives -1 and the type falls back to TYPES[1], the same
     * default used when loading.
     */
    private fun make(): Category {
        val category = Category()
        category.id = mId
        category.name = mNameView.text
        val typePos = TYPE_IDS.toList().indexOf(mTypeRadioGroup.checkedRadioButtonId)
        category.type = Category.TYPES[if (typePos < 0) 1 else typePos]
        return category
    }

    /**
     * Back and cancel both leave through onBackPressed without saving.
     */
    fun onBackClick() {
        onBackPressed()
    }

    fun onCancelClick() {
        onBackPressed()
    }

    /**
     * Drops the view's references to the runnable and listeners before the base teardown runs.
     */
    override fun onDestroy() {
        actionRunnable = null
        deleteActionListener = null
        formSaveActionListener = null
        super.onDestroy()
    }

    private fun onDeleteClick() {
        // Deleting while a sync is running is refused with a toast.
        if (BriretoBackgroundSyncService.sSyncing) {
            Toast.makeText(context, R.string.wait_for_sync, Toast.LENGTH_SHORT).show()
            return
        }

        // The delete only runs if the dialog confirms, and the delete listener then handles the
        // outcome.
        ConfirmationDialog(this, Runnable { mCategoryDataManager.delete(mId, deleteActionListener) }).show()
    }

    private fun onSaveClick() {
        // Same sync guard as delete, so nothing is written while a sync runs.
        if (BriretoBackgroundSyncService.sSyncing) {
            Toast.makeText(context, R.string.wait_for_sync, Toast.LENGTH_SHORT).show()
            return
        }

        val category = make()
        mCategoryDataManager.save(category, formSaveActionListener)
    }

    companion object {

        const val ID_CATEGORY = "category"
        const val EXTRA_ID = "category_id"

        /**
         * The order must match Category.TYPES, because init and make convert between the two by
         * position.
         */
        val TYPE_IDS = intArrayOf(R.id.category_form_type_meals_entertainment, R.id.category_form_type_general, R.id.category_form_type_automobile)
    }
}
