/*
 * An abstract screen that lists items of type ITEM in one of two modes: browsing or picking. A
 * subclass calls standardSetup to inflate the layout, wire the back and add buttons and read the
 * mode, selected id, index and info text from the arguments Bundle. It then binds each row through
 * addListenersToItem. A tap edits the item in list mode, or returns its id as an OK result in
 * select mode; a long press deletes after confirmation or edits, but is refused while background
 * sync runs.
 */
package com.brireto.baseui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.brireto.R
import com.brireto.server.BriretoBackgroundSyncService
import com.brireto.ui.ConfirmationDialog

abstract class BaseListView<ITEM>(context: Context?, container: ViewContainer?, arguments: Bundle) : BaseContainedView(context, container, arguments) {


    companion object {
        const val EXTRA_ID = "id"
        const val EXTRA_INDEX = "index"
        const val EXTRA_MODE = "mode"
        const val MODE_LIST = 0
        const val MODE_SELECT = 1
        const val EXTRA_INFO_RESOURCE = "info_resource"
        const val ITEM_ID = "item_id"
    }

    @JvmField
    protected var mListView: ListView? = null

    private var mAdapter: BaseAdapter? = null

    var adapter: BaseAdapter?
        get() = mAdapter
        set(value) {
            mAdapter = value
            // The non-null assertion means the adapter may only be set after standardSetup has
            // found the ListView; setting it earlier throws a NullPointerException.
            mListView!!.adapter = value
        }
    @JvmField
    protected var mTitleView: TextView? = null
    protected var infoText: TextView? = null
    var mode = MODE_LIST
    var selectedItemId: Long = 0L
    /**
     * Stays -1 when the arguments carry no EXTRA_INDEX, and is passed back unchanged in the
     * select-mode result.
     */
    private var mIndex = -1
    /**
     * -1 means no info text was supplied, in which case standardSetup hides the info view.
     */
    private var infoResource: Int = -1

    override fun onResume() {
        super.onResume()
        // The list is reloaded every time the view resumes, and removeListener undoes subclass
        // listeners on each pause.
        refresh()
    }

    override fun onPause() {
        super.onPause()
        removeListener()
    }

    abstract fun refresh()

    abstract fun removeListener()

    /**
     * Call this for each row view as it is bound; the new listeners replace any earlier ones, so a
     * recycled view always acts on the item it now shows.
     */
    fun addListenersToItem(v: View, item: ITEM) {
        v.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        when (mode) {
                            MODE_LIST -> {
                                edit(item)
                            }
                            MODE_SELECT -> {
                                // In select mode the result holds getId(item) under EXTRA_ID and
                                // the stored index under EXTRA_INDEX, then the view finishes.
                                val intent = Intent()
                                intent.putExtra(EXTRA_ID, getId(item))
                                intent.putExtra(EXTRA_INDEX, mIndex)
                                setResult(Activity.RESULT_OK, intent)
                                finish()
                            }
                        }
                    }

                }
        )
        v.setOnLongClickListener(object: View.OnLongClickListener{
            override fun onLongClick(v: View): Boolean {
                // A mode other than the two constants returns false, so the long press is not
                // consumed.
                when (mode) {
                    MODE_LIST -> {
                        //DELETE ITEM
                        if (BriretoBackgroundSyncService.sSyncing) {
                            Toast.makeText(context, R.string.wait_for_sync, Toast.LENGTH_SHORT).show()
                            return true
                        }
                        // delete runs only if the user confirms in the dialog.
                        ConfirmationDialog(this@BaseListView, resources.getString(R.string.label_confirm), resources.getString(R.string.prompt_confirm_delete), Runnable {
                            delete(item)
                        }).show()
                    }
                    MODE_SELECT -> {
                        //EDIT THE ITEM
                        if (BriretoBackgroundSyncService.sSyncing) {
                            Toast.makeText(context, R.string.wait_for_sync, Toast.LENGTH_SHORT).show()
                            return true
                        }
                        edit(item)
                    }
                    else -> return false
                }
                return true
            }

        })
    }

    abstract fun edit(item: ITEM)

    abstract fun getId(item: ITEM): Long

    /**
     * The default does nothing, so confirming a delete has no effect unless a subclass overrides
     * this.
     */
    open fun delete(item: ITEM){ }

    fun onBackClick() {
        finish()
    }

    protected fun standardSetup(title: String) {
        BaseContainedView.inflate(mContext, R.layout.view_list, this)
        mTitleView = findViewById<TextView>(R.id.title)
        mListView = findViewById<ListView>(R.id.list)
        infoText = findViewById<TextView>(R.id.text_list_info)
        // Missing arguments default to list mode, selected id 0 and index -1.
        mode = mArguments.getInt(EXTRA_MODE, MODE_LIST)
        selectedItemId = mArguments.getLong(EXTRA_ID, 0L)
        mIndex = mArguments.getInt(EXTRA_INDEX, -1)
        infoResource = mArguments.getInt(EXTRA_INFO_RESOURCE, -1)
        findViewById<View>(R.id.back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackClick()
            }
        })
        findViewById<View>(R.id.add).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                add()
            }
        })
        mTitleView!!.setText(title)
        if (infoResource != -1) {
            infoText!!.setText(infoResource)
        } else {
            infoText!!.visibility = View.GONE
        }
    }

    abstract fun add()
}
