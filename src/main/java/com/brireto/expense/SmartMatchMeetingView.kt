/*
 * Lets the user choose one of the meetings proposed for a smart match, then returns the match with
 * "who" and the description filled in from that meeting. The constructor decodes the match, fills
 * the header and builds a MeetingsRepoImpl and a SmartMeetings model. Assigning the model attaches
 * a listener. The events it delivers toggle the progress bar, show snackbars or rebuild the
 * meeting rows. Tapping a row calls chooseMeeting, and a later state marked complete sends the
 * result. The "not on calendar" button pushes the manual entry view instead, and onResult forwards
 * that view's result unchanged.
 */
package com.brireto.expense

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import com.brireto.R
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.BaseViewContainerActivity
import com.brireto.baseui.ViewContainer
import com.brireto.library.Utils
import com.brireto.misc.Request
import com.brireto.misc.inflate
import com.brireto.realm.SmartMatch
import com.brireto.realm.User
import com.brireto.server.API
import com.brireto.ui.UnclassifiedDateBlock

class SmartMatchMeetingView : BaseContainedView {

    val smartMatch: SmartMatch
    val total: TextView
    private val vendorText: TextView
    private val dateBlock: UnclassifiedDateBlock
    private val progress: ProgressBar

    /**
     * The setter attaches the listener on every assignment, so assigning a model is enough to
     * start receiving its events. The constructor relies on this when it sets the model.
     */
    public var smartMeetings: SmartMeetingsModel? = null
        set(value) {
            field = value
            attachListener()
        }

    constructor(context: Context, container: ViewContainer, arguments: Bundle) : super(context, container, arguments) {
        inflate(context, R.layout.view_smartmatch_meeting, this)

        val json = arguments.getString("com.brireto.bigview.UnclassifiedReceiptSelect.SMART_MATCH_JSON")

        smartMatch = API.getInstance().gson.fromJson(json, SmartMatch::class.java)

        findViewById<View>(R.id.classify_expense_balance).visibility = View.GONE
        findViewById<View>(R.id.classify_expense_camera).visibility = View.GONE

        vendorText = findViewById(R.id.classify_expense_vendor_text)
        total = findViewById(R.id.expenseTotal)
        dateBlock = findViewById(R.id.classify_expense_date_block)
        progress = findViewById(R.id.pairViewProgress)

        val vendor = smartMatch.transaction?.vendor ?: ""
        vendorText.text = vendor
        total.text = smartMatch.total
        dateBlock.set(smartMatch.getDate())

        // This passes the plain gson JSON of the SmartMatch, not the createHashMap form. The
        // manual view decodes it with fromJson.
        findViewById<View>(R.id.not_on_calendar).setOnClickListener { view ->
            val bundle = Bundle()
            bundle.putString("com.brireto.bigview.UnclassifiedReceiptSelect.SMART_MATCH_JSON", API.getInstance().gson.toJson(smartMatch))
            container.goTo(SmartMatchMeetingManualView::class.java, Request.MATCH_MEETING_REQUEST, bundle, BaseViewContainerActivity.pushPop)
        }

        // The token comes from the current user in the container's realm and is handed to the
        // repository along with the match.
        val token = User.tokenString(User.getCurrent(container.realm))
        val meetingApi = API.getInstance().meetingApi
        val repo = MeetingsRepoImpl(token, smartMatch, meetingApi)
        val smartMeetingsModel = SmartMeetings(repo)
        smartMeetings = smartMeetingsModel
    }

    private fun attachListener() {
        // Events are dispatched by type. UserError hides the progress bar and shows the event's
        // own message, and any other event type is ignored.
        smartMeetings?.listener = object : SmartMeetings.MeetingsListener {
            override fun onMeetingEvent(meetingEvent: MeetingsEvent) {
                if(meetingEvent is MeetingState) {
                    processNewMeetingState(meetingEvent)
                } else if(meetingEvent is BriretoNetworkLoading) {
                    showLoading()
                } else if(meetingEvent is BriretoServerError) {
                    processNetworkError(meetingEvent)
                } else if(meetingEvent is BriretoIOError) {
                    networkIOError()
                } else if(meetingEvent is UserError) {
                    hideLoading()
                    Snackbar.make(this@SmartMatchMeetingView, meetingEvent.message, Snackbar.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun showLoading() {
        progress.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        progress.visibility = View.GONE
    }

    private fun networkIOError() {
        hideLoading()
        val errorMessage = resources.getString(R.string.error_network_access_unavailable)
        Snackbar.make(this, errorMessage, Snackbar.LENGTH_LONG).show()
    }

    private fun processNetworkError(event: BriretoServerError) {
        hideLoading()
        val errorMessage = Utils.getErrorMessageFromResponse(event.response, resources, "Smart match meeting error")
        Snackbar.make(this, errorMessage, Snackbar.LENGTH_LONG).show()
    }

    /**
     * Every meeting state first hides the progress bar, then may update the rows and finish.
     */
    private fun processNewMeetingState(meetingState: MeetingState) {
        hideLoading()
        if(meetingState.meetings.isNotEmpty()) {
            val optionsLayout = this.findViewById<LinearLayout?>(R.id.meeting_options)
            // Rows are rebuilt only when the meeting count differs from the current child count.
            // For example, a state with 3 meetings over 3 existing rows leaves the rows as they
            // are. An empty meeting list skips this block entirely.
            if(optionsLayout != null && meetingState.meetings.size != optionsLayout.childCount) {
                optionsLayout.removeAllViews()
                for (meeting in meetingState.meetings) {
                    val meetingRow = optionsLayout.context.inflate<View>(R.layout.row_smartmatch_meeting, optionsLayout)

                    val dateText = meetingRow.findViewById<TextView>(R.id.date)
                    val purposeText = meetingRow.findViewById<TextView>(R.id.purpose)
                    val attendeesText = meetingRow.findViewById<TextView>(R.id.attendees)

                    dateText.text = meeting.startDateString()
                    purposeText.text = meeting.proposedPurpose
                    attendeesText.text = meeting.proposedAttendees

                    optionsLayout.addView(meetingRow)
                    // The index is looked up in the list of the state that built the row. indexOf
                    // returns the first element equal to this meeting.
                    meetingRow.setOnClickListener {
                        smartMeetings?.chooseMeeting(meetingState.meetings.indexOf(meeting))
                    }
                }
            }
        }

        // This check runs whether or not any rows were drawn. It copies the chosen meeting's
        // attendees and purpose, which may be null, into the match.
        if(meetingState.meetingComplete) {
            smartMatch.setWho(meetingState.chosenMeeting?.proposedAttendees)
            smartMatch.setDescription(meetingState.chosenMeeting?.proposedPurpose)
            returnResult()
        }
    }


    /**
     * The result from the pushed manual view is passed straight through as this view's result for
     * any request code, with its own result code and data.
     */
    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        setResult(resultCode, data)
        finish()
    }


    private fun returnResult() {
        val intent = Intent()

        // This uses the same createHashMap JSON form as the manual view, so both paths return the
        // same shape to the caller.
        intent.putExtra(
            "com.brireto.bigview.UnclassifiedReceiptSelect.SMART_MATCH_JSON",
            API.getInstance().gson.toJson(SmartMatch.createHashMap(this.smartMatch))
        )
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

}
