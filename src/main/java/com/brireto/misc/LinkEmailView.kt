/*
 * Offers ways to link an email account and opens the account's OAuth link in an external viewer
 * once two things have both happened. The server must have returned the link, and the user must
 * have tapped the link button. The link is requested as soon as the view is built, using the first
 * stored User's token, and is kept in url. The tap sets ready. Both events call tryToProceed,
 * which launches only when both hold, so the response and the tap may arrive in either order. Any
 * failure replaces the link button's text with an error string.
 */
package com.brireto.misc

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import com.google.gson.JsonObject
import com.brireto.R
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.ViewContainer
import com.brireto.realm.User
import com.brireto.server.API
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LinkEmailView(context: Context, container: ViewContainer, arguments: Bundle) : BaseContainedView(context, container, arguments) {
    /**
     * Set only from a successful link response. While it is null, tryToProceed does nothing.
     */
    var url: String? = null
    /**
     * Set by a tap on the link button. tryToProceed requires it together with url.
     */
    var ready = false
    private lateinit var linkGmailView: Button

    companion object {
        const val EXTRA_RETURN_WORD = "returnWord"
    }

    init {
        View.inflate(context, R.layout.view_oath_email, this)
        linkGmailView = findViewById(R.id.link_email)
        val user = container.realm.where(User::class.java).findFirst()
        var authToken = ""

        // The return word is appended unencoded as the extra query parameter. For example, link L
        // and word W give L?extra=W.
        val word = arguments.getString(EXTRA_RETURN_WORD, "")
        if (user != null) {
            authToken = User.tokenString(user)
        }
        // Without a stored user no request is made, so url stays null and a tap on the link button
        // only shows the loading text.
        if (user != null) {
            API.getInstance().apiService.getOauthLink("$authToken").enqueue(object:Callback<JsonObject> {
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    t.printStackTrace()
                    linkGmailView.setText(R.string.failed_to_find_the_link)
                }

                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (response.isSuccessful) {
                        val body = response.body()
                        // A successful response with no body leaves url null and the button text
                        // unchanged.
                        if (body != null)
                            try {
                                // If the "link" key is absent, get returns null, and the
                                // NullPointerException thrown by asString is caught below.
                                url = body.get("link").asString + "?extra=" + word
                                tryToProceed();
                            } catch (e: NullPointerException) {
                                e.printStackTrace()
                                linkGmailView.setText(R.string.failed_to_find_the_link)
                            }
                    } else {
                        try {
                            // A non-success response is wrapped with its code and error body only
                            // so it can be logged. Reading the error body can throw, and the outer
                            // catch handles that the same way.
                            val code = response.code()
                            val s = response.errorBody()?.string() ?: ""
                            val e = com.brireto.library.HttpResponseException(code, s)
                            e.printStackTrace()
                            linkGmailView.setText(R.string.failed_to_find_the_link)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            linkGmailView.setText(R.string.failed_to_find_the_link)
                        }
                    }
                }
            })
        }

        setupClickListeners()
    }

    private fun setupClickListeners() {
        // A single listener dispatches by view id to the handlers of the four buttons.
        val onClick: (v:View) -> Unit = {
            when (it.id) {
                R.id.cancel -> onCancelClick()
                R.id.back -> onBackClick()
                R.id.link_others -> onLinkOthersClick()
                R.id.link_email -> onLinkGmailClick()
            }
        }

        findViewById<View>(R.id.cancel).setOnClickListener(onClick)

        findViewById<View>(R.id.link_others).setOnClickListener(onClick)

        findViewById<View>(R.id.link_email).setOnClickListener(onClick)

        findViewById<View>(R.id.back).setOnClickListener(onClick)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onCancelClick() {
        onBackPressed()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onLinkOthersClick() {
        // Opens a fixed web address and, unlike the Gmail path, leaves this view open.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/email"))
        container.startActivityForResult(intent, 0)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onLinkGmailClick() {
        // If the link has not arrived yet, the loading text remains until the response calls
        // tryToProceed.
        ready = true
        linkGmailView.setText(R.string.loading)
        tryToProceed()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onBackClick() {
        onBackPressed()
    }

    private fun tryToProceed() {
        // With a tap before the response, ready is true but url is null, so nothing happens. The
        // later response then sets url and launches.
        if (url != null && ready) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            container.startActivityForResult(intent, 0)
            finish()
        }

    }
}
