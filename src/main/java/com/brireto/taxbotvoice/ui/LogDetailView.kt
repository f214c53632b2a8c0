/*
 * Contained view that shows one entry of the application's voice debug log: a header with the
 * entry id, a subheader with the trip description of its last message, and a vertical list of its
 * messages through VoiceLogMessageAdapter. The entry index comes from the LOG_POSITION_KEY
 * argument and is saved and restored with the view state. Restoring only updates the logPosition
 * field; the UI built in init is left as it is.
 */
package com.brireto.taxbotvoice.ui

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brireto.R
import com.brireto.application.getBriretoApplication
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.ViewContainer

class LogDetailView(
        context: Context,
        container: ViewContainer,
        arguments: Bundle?
) : BaseContainedView(context, container, arguments) {

    private var logPosition: Int = -1
    init {
        View.inflate(context, R.layout.dialog_voice_log_detail, this)
        // A missing arguments bundle gives 0, and Bundle.getInt also returns 0 when the key is
        // absent; the index must be valid for getLog() or the lookup below fails.
        logPosition = arguments?.getInt(LOG_POSITION_KEY) ?: 0
        val log = context.getBriretoApplication().voiceDebugLog.getLog()[logPosition]
        findViewById<TextView>(R.id.logHeader).text = "Trip: ${log.id}"

        // With no messages the subheader keeps its layout text.
        if (log.logs.isNotEmpty()){
            findViewById<TextView>(R.id.logSubHeader).text = "Current Description ${log.logs.last().tripDescription}"
        }

        findViewById<RecyclerView>(R.id.messageList).layoutManager = LinearLayoutManager(
                mContext,
                RecyclerView.VERTICAL,
                false
        )
        findViewById<RecyclerView>(R.id.messageList).adapter = VoiceLogMessageAdapter(log.logs)
    }

    companion object {
        const val LOG_POSITION_KEY = "logPosition"
    }

    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        // The parent state is wrapped under "instanceState" so onRestoreInstanceState can unwrap
        // it and pass it back to super.
        bundle.putParcelable("instanceState", super.onSaveInstanceState())
        bundle.putInt(LOG_POSITION_KEY, logPosition)
        return bundle
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // Any state that is not a Bundle is ignored, including the parent's own state.
        if (state !is Bundle) {
            return
        }
        super.onRestoreInstanceState(state.getParcelable("instanceState"))
        logPosition = state.getInt(LOG_POSITION_KEY)
    }

}
