/*
 * Builds a screen that shows a fixed web page in an embedded WebView with JavaScript enabled, plus
 * a back control that hands off to the hosting activity's back handling.
 */
package com.brireto.login

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import com.beltemex.butterfly.android.ActivityAccess
import com.brireto.R
import com.brireto.BriretoViewGenerator

private const val url = "https://tutorials.guides.example/"
class TutorialsVG: BriretoViewGenerator(){
    override fun generate(activityAccess: ActivityAccess): View {
        val view = LayoutInflater.from(activityAccess.context).inflate(R.layout.view_tutorials, null, false)
        view.findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        view.findViewById<WebView>(R.id.webView).loadUrl(url)
        view.findViewById<View>(com.beltemex.butterfly.maps.R.id.back).setOnClickListener {
            // The activity reference is nullable, so the tap does nothing when no activity is
            // attached.
            activityAccess.activity?.onBackPressed()
        }
        return view
    }
}
