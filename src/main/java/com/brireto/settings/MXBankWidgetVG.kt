package com.brireto.settings

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.beltemex.butterfly.android.ActivityAccess
import com.google.gson.JsonParser
import com.brireto.R
import com.brireto.BriretoViewGenerator

/**
 * Shows the MX connect widget. The widget navigates to mx:// links: connected/done ends the flow,
 * oauthRequested opens the bank's page in the browser (the return comes through DeepLinkActivity).
 */
class MXBankWidgetVG(val url: String, val onComplete: (() -> Unit)? = null) : BriretoViewGenerator() {
    override fun generate(activityAccess: ActivityAccess): View {
        val view = LayoutInflater.from(activityAccess.context).inflate(R.layout.view_tutorials, null, false)
        view.findViewById<View>(R.id.back).setOnClickListener {
            activityAccess.activity?.onBackPressed()
        }
        view.findViewById<WebView>(R.id.webView).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(webView: WebView, link: String): Boolean {
                    val uri = Uri.parse(link)
                    // Returning false lets the WebView load ordinary links itself. Links with the
                    // mx scheme are consumed below by returning true, including hosts that are not
                    // handled here.
                    if (uri.scheme != "mx") return false
                    // When onComplete is given, it runs instead of going back. For oauthRequested,
                    // the metadata query parameter is parsed as JSON and its url field is opened
                    // in a browser. Without metadata or a url, nothing happens.
                    when (uri.host) {
                        "connected", "done" -> onComplete?.invoke() ?: activityAccess.activity?.onBackPressed()
                        "oauthRequested" -> uri.getQueryParameter("metadata")
                            ?.let { JsonParser.parseString(it).asJsonObject.get("url")?.asString }
                            ?.let { activityAccess.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
                    }
                    return true
                }
            }
            // The qualifier is needed because inside apply a bare url would be the WebView's own
            // current URL.
            loadUrl(this@MXBankWidgetVG.url)
        }
        return view
    }
}
