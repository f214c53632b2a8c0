/*
 * Lists the application's VoiceDebugLog in a vertical RecyclerView and opens LogDetailView for a
 * tapped entry. A clear button asks for confirmation before it empties the log. The confirm
 * listener exists only while the view is attached to a window.
 */
package com.brireto.taxbotvoice.ui

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brireto.R
import com.brireto.application.getBriretoApplication
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.ViewContainer
import com.brireto.taxbotvoice.VoiceDebugLog

import kotlinx.android.synthetic.main.view_voice_log.view.*

class VoiceDebugLogView(context: Context, container: ViewContainer, arguments: Bundle?) : BaseContainedView(context, container, arguments), VoiceLogItemSelected {

    private val voiceLog: VoiceDebugLog
    // Null while detached; AlertDialog buttons with a null listener still dismiss the dialog but
    // leave the log untouched.
    private var confirmClearLogListener: DialogInterface.OnClickListener? = null

    init {
        View.inflate(context, R.layout.view_voice_log, this)

        voiceLog = context.getBriretoApplication().voiceDebugLog

        logList.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        logList.adapter = VoiceLogAdapter(voiceLog, this)

        // The field is read when the button is clicked, not at init, so a dialog opened while
        // attached gets the listener created in onAttachedToWindow.
        clearButton.setOnClickListener {
            AlertDialog.Builder(context, R.style.BriretoTheme_Dialog)
                    .setTitle(R.string.title_clear_log)
                    .setMessage(R.string.text_clear_log_confirmation)
                    .setPositiveButton(R.string.label_ok, confirmClearLogListener)
                    .setNegativeButton(R.string.label_cancel, confirmClearLogListener)
                    .create()
                    .show()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        confirmClearLogListener = DialogInterface.OnClickListener { dialog, which ->
            dialog?.dismiss()

            if (which == DialogInterface.BUTTON_POSITIVE) {
                // The adapter was given this same log, so notifyDataSetChanged makes the list
                // redraw from the emptied log.
                voiceLog.clearLog()
                (logList.adapter as VoiceLogAdapter).notifyDataSetChanged()
            }
        }
    }

    override fun onDetachedFromWindow() {
        confirmClearLogListener = null
        super.onDetachedFromWindow()
    }

    override fun onItemSelected(position: Int) {
        showLogDetail(position)
    }

    private fun showLogDetail(position: Int) {
        val args = Bundle().apply {
            // The tapped adapter position is passed to the detail view under the key logPosition.
            putInt("logPosition", position)
        }
        container.goTo(LogDetailView::class.java, args)
    }

}
