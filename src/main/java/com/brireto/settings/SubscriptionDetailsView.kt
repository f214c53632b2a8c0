/*
 * Shows subscription support details and turns taps on the phone, email, policy, terms and back
 * controls into actions. The init block inflates the layout into this view, then attaches one
 * shared listener to each of those five views. That listener picks the action by view id. The
 * policy and terms pages open through ACTION_VIEW intents started from the container's activity,
 * while the email action shows a toast instead when no app can handle it.
 */
package com.brireto.settings

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.beltemex.butterfly.maps.R as MapsR
import com.brireto.R
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.ViewContainer

class SubscriptionDetailsView(
    context: Context,
    container: ViewContainer,
    arguments: Bundle?
) : BaseContainedView(context, container, arguments) {
    private val clickListener: (View) -> Unit = {
        when (it.id) {
            R.id.supportPhone -> {
                phoneClicked()
            }
            R.id.supportEmail -> {
                emailClicked()
            }
            R.id.privacyPolicy -> {
                privacyPolicyClicked()
            }
            R.id.termsOfService -> {
                termsOfServiceClicked()
            }
            // The back control's id comes from the maps library's resources, not this app's own R
            // class.
            MapsR.id.back -> {
                onBackPressed()
            }
        }
    }

    init {
        // Inflation has to happen before the findViewById calls below, since those views exist
        // only after the layout is added.
        inflate(context, R.layout.view_subscription_details, this)
        listOf(
            R.id.supportPhone,
            R.id.supportEmail,
            R.id.privacyPolicy,
            R.id.termsOfService,
            MapsR.id.back
        ).forEach {
            findViewById<View>(it).setOnClickListener(clickListener)
        }
    }

    private fun termsOfServiceClicked() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://tripledger.example/terms"))
        container.containerActivity.startActivity(intent)
    }

    private fun privacyPolicyClicked() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://tripledger.example/privacy-policy"))
        container.containerActivity.startActivity(intent)
    }

    private fun emailClicked() {
        try {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/html"
                // The recipient comes from the support_email string resource.
                putExtra(Intent.EXTRA_EMAIL, arrayOf(resources.getString(R.string.support_email)))
            }
            container.containerActivity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            val email = findViewById<TextView>(R.id.supportEmail).text
            Toast
                .makeText(
                    context,
                    resources.getString(R.string.email_support, email.toString()),
                    Toast.LENGTH_SHORT
                )
                .show()
        }
    }

    private fun phoneClicked() {
        // The number dialed is whatever text the supportPhone view shows. ACTION_DIAL opens the
        // dialer prefilled with it and does not place the call.
        val uri = "tel:${findViewById<TextView>(R.id.supportPhone).text}"
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse(uri))
        container.containerActivity.startActivity(intent)
    }
}
