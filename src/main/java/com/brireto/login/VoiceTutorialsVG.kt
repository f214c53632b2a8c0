/*
 * Builds the same tutorial layout as the general tutorials screen but loads the voice page, with
 * JavaScript enabled and a back control routed to the activity.
 */
package com.brireto.login

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import com.beltemex.butterfly.android.ActivityAccess
import com.brireto.R
import com.brireto.BriretoViewGenerator

private const val voiceUrl = "https://tutorials.guides.example/voice.html"
class VoiceTutorialsVG: BriretoViewGenerator(){
    override fun generate(activityAccess: ActivityAccess): View {
        val view = LayoutInflater.from(activityAccess.context).inflate(R.layout.view_tutorials, null, false)
        // JavaScript is switched on before loadUrl so the page's scripts can run from the first
        // load.
        view.findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        view.findViewById<WebView>(R.id.webView).loadUrl(voiceUrl)
        view.findViewById<View>(com.beltemex.butterfly.maps.R.id.back).setOnClickListener {
            activityAccess.activity?.onBackPressed()
        }
        return view
    }
}
