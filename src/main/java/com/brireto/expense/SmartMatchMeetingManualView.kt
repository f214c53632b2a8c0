/*
 * Shows a smart match's vendor, total and date as read-only fields, takes free-text "who" and
 * "what" entries, and sends the updated match back to the caller as JSON. The constructor decodes
 * the match from the arguments bundle and fills the header. The finish button copies both text
 * fields into the match and sets its meeting id to null. It then calls returnResult, which
 * serializes the match and closes the view with RESULT_OK.
 */
package com.brireto.expense

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.brireto.R
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.ViewContainer
import com.brireto.realm.SmartMatch
import com.brireto.server.API
import com.brireto.ui.UnclassifiedDateBlock
import android.content.Context

class SmartMatchMeetingManualView : BaseContainedView {
    val smartMatch: SmartMatch
    constructor(context: Context, container: ViewContainer, arguments: Bundle) : super(context, container, arguments) {
        inflate(context, R.layout.view_smartmatch_meeting_manual, this)

        // This key is the same one returnResult writes. The caller therefore reads the edited
        // match under the same name it used to send the input.
        val json = arguments.getString("com.brireto.bigview.UnclassifiedReceiptSelect.SMART_MATCH_JSON")

        smartMatch = API.getInstance().gson.fromJson(json, SmartMatch::class.java)

        // The shared layout includes balance and camera icons that are hidden on this screen.
        findViewById<ImageView>(R.id.classify_expense_balance).visibility = View.GONE
        findViewById<ImageView>(R.id.classify_expense_camera).visibility = View.GONE

        val assignedToTextView = findViewById<TextView>(R.id.classify_expense_vendor_text)
        val descriptionTextView = findViewById<TextView>(R.id.expenseTotal)
        val dateBlock = findViewById<UnclassifiedDateBlock>(R.id.classify_expense_date_block)

        // A match with no transaction shows an empty vendor instead of the text "null".
        val vendor = smartMatch.transaction?.vendor ?: ""
        assignedToTextView.text = vendor
        descriptionTextView.text = smartMatch.total
        dateBlock.set(smartMatch.getDate())

        val who = findViewById<EditText>(R.id.who)
        val what = findViewById<EditText>(R.id.what)

        // The text is read only when the button is pressed, so empty fields are stored as empty
        // strings.
        findViewById<Button>(R.id.finish_classifying).setOnClickListener {
            smartMatch.setWho(who.text.toString())
            smartMatch.setDescription(what.text.toString())
            smartMatch.setMeetingId(null)
            returnResult()
        }
    }

    private fun returnResult() {
        val intent = Intent()

        // The extra holds the JSON of the map built by SmartMatch.createHashMap, not of the
        // SmartMatch object itself. Whoever reads this result must parse that map form.
        intent.putExtra(
            "com.brireto.bigview.UnclassifiedReceiptSelect.SMART_MATCH_JSON",
            API.getInstance().gson.toJson(SmartMatch.createHashMap(this.smartMatch))
        )
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
