/*
 * Builds the bank-linking screen, with a fixed title and a back button, and then leaves it by one
 * of two routes. It reads the first stored User from the container's realm. If the arguments carry
 * EXTRA_URL, that URL is opened in an external viewer and this view finishes. Without a URL but
 * with a user, the container launches the banking widget with the user's token. An empty URL shows
 * an error snackbar and backs out after a delay.
 */
package com.brireto.misc

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import com.brireto.R
import com.brireto.banking.BankingApi
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.ViewContainer
import com.brireto.baseui.launchMxBankingWidget
import com.brireto.model.Institution
import com.brireto.realm.User
import com.brireto.server.API
import retrofit2.Call

class LinkBankView(context: Context, container: ViewContainer, arguments: Bundle) : BaseContainedView(context, container, arguments) {

    private val bankingApi: BankingApi? = API.getInstance().bankingApi
    private lateinit var bodyText: TextView
    private var bankingCall: Call<List<Institution>>? = null

    companion object {
        const val EXTRA_INSTITUTION = "institution"
        const val EXTRA_URL = "com.brireto.BANK_URL"
        const val EXTRA_RETURN_WORD = "returnWord"
    }

    init {
        View.inflate(context, R.layout.view_oauth, this)
        bodyText = findViewById(R.id.body_text)
        val titleView = findViewById<TextView>(com.facebook.R.id.title)
        titleView.setText(R.string.link_bank)
        val backButton = findViewById<View>(R.id.back)
        backButton.setOnClickListener { onBackClick(it) }

        // Only the first stored User is used, and a missing user skips every token-based step
        // below.
        val first = container.realm.where(User::class.java)
                .findFirst()
        if (first != null)
            bankingApi?.getInstitutions(User.tokenString(first))

        // An explicit URL argument takes precedence over the widget. With neither a URL nor a
        // user, the view stays open showing only its layout.
        if (arguments.containsKey(EXTRA_URL)) {
            // With the "" default, a missing or null entry reaches loadUrl as an empty string,
            // which loadUrl treats as an error.
            loadUrl(arguments.getString(EXTRA_URL, ""))
        } else if (first != null) {
            container.launchMxBankingWidget(User.tokenString(first))
        }
    }

    private fun loadUrl(url: String?) {
        if (url == null || url.isEmpty()) {
            Snackbar.make(this, R.string.error_loading_bank_url, Snackbar.LENGTH_LONG).show()
            // Back navigation is delayed by 1000 ms and run on the container activity's UI thread,
            // leaving the snackbar on screen meanwhile. The return keeps an intent from being
            // built without a URL.
            postDelayed({
                container.containerActivity.runOnUiThread { onBackPressed() }
            }, 1000)
            return
        }

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        container.startActivityForResult(intent, 0)
        // finish() runs right after the launch, without waiting for a result for request code 0.
        finish()
    }

    internal fun onBackClick(v: View) {
        onBackPressed()
    }
}
