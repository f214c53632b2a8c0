/*
 * Shows a three-screen rating dialog: star buttons first, then either a prompt to review on Google
 * Play or a panel for contacting support. contentId records which screen is showing. It is saved
 * across recreation and read back in onCreate to rebuild the same layout. Star taps log the rating
 * to Firebase Analytics and, after a short delay, replace the layout with a slide transition.
 * Declining or reviewing clears the review flag through ReviewUs, which updates both local
 * preferences and the server.
 */
package com.brireto.misc

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.transition.Slide
import androidx.transition.TransitionManager
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import com.brireto.R
import com.brireto.application.BriretoApplication
import com.brireto.realm.User
import com.brireto.server.API
import java.util.Timer
import java.util.TimerTask

class RateAppDialog : AppCompatActivity(), View.OnClickListener {

    /**
     * Holds one of the ID_ constants. loadContent writes it, onSaveInstanceState stores it, and
     * onCreate reads it back.
     */
    internal var contentId: Int = 0

    /**
     * Order matters: a star's index plus one is the rating that logResult reports and the number
     * of stars it fills.
     */
    private val starIds = listOf(
            R.id.star_first,
            R.id.star_second,
            R.id.star_third,
            R.id.star_fourth,
            R.id.star_fifth
    )

    /**
     * Ratings 1–3 lead to the support screen and 4–5 to the Play review screen, each after 100 ms.
     * Every other button either goes back or finishes after its action.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.star_first,
            R.id.star_second,
            R.id.star_third -> {
                logResult(v.id)
                loadContent(ID_CONTACT_SUPPORT, 100)
            }
            R.id.star_fourth,
            R.id.star_fifth -> {
                logResult(v.id)
                loadContent(ID_RATE_US_ON_PLAY, 100)
            }
            R.id.buttonSure -> {
                rateOnGooglePlay()
            }
            R.id.buttonNotNow -> {
                when (contentId){
                    // Only the review and support screens clear the flag here. On the star screen
                    // (contentId 0), Not Now just goes back.
                    ID_RATE_US_ON_PLAY, ID_CONTACT_SUPPORT -> {
                        setReviewUsFlagToFalse()
                    }
                }
                onBackPressed()
            }
            R.id.buttonDontAskAgain -> {
                setReviewUsFlagToFalse()
                finish()
            }
            R.id.button_call_support -> {
                callSupport()
            }
            R.id.button_chat_support -> {
                chatWithSupport()
            }
            R.id.button_email_support -> {
                goToEmail()
            }
            R.id.button_close -> onBackPressed()
            else -> {
            }
        }
    }

    private fun setReviewUsFlagToFalse(){
        // Opens a Realm, builds a ReviewUs for the current user, and closes the Realm when done.
        // The !! throws if there is no current user.
        BriretoApplication.getRealm(this).use { realm ->
            ReviewUs(ReviewUs.reviewUsPrefs(this@RateAppDialog), API.getInstance().apiService, User.getCurrent(realm)!!)
                    .pushReviewUsFlagFalse()
        }
    }

    private fun logResult(id: Int?) {
        // indexOf returns -1 for an id not in starIds, which skips everything. Tapping the third
        // star gives 2, so the loop logs three events (Rating 1, 2 and 3) and fills the first
        // three stars.
        val rating = starIds.indexOf(id)
        if(rating != -1){
            for (i in 0..rating){
                Firebase.analytics.logEvent("Rating Event"){
                    param("Rating", (i + 1).toString())
                }
                val star: ImageButton?
                star = findViewById(starIds[i])
                star?.setImageResource(R.drawable.ic_star_filled)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        // A fresh start has no bundle and gets 0, the star screen.
        contentId = savedInstanceState?.getInt(EXTRA_CONTENT_ID, 0) ?: 0
        // With delay 0 this only records contentId; the when below sets the layout at once.
        loadContent(contentId, 0)
        when (contentId) {
            ID_RATE_US_ON_PLAY -> initLeaveReview()
            ID_CONTACT_SUPPORT -> initContactSupport()
            else -> initHowAreWeDoing()
        }
    }

    private fun loadContent(id: Int, delay: Long) {
        contentId = id

        val group: ViewGroup = findViewById(android.R.id.content)

        // After the delay, swap the layout on the UI thread with a slide transition
        // A delay of 0 schedules nothing. The timer is one-shot and cancels itself inside run, so
        // its thread ends.
        if (delay != 0L) {
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    timer.cancel()
                    timer.purge()
                    runOnUiThread {
                        group.removeAllViews()
                        TransitionManager.beginDelayedTransition(group, Slide(Gravity.TOP))
                        // This reads contentId when the timer fires, not the id passed in, so the
                        // latest loadContent call decides the layout. The literals 0–2 match the
                        // ID_ constants.
                        when (contentId) {
                            0 -> initHowAreWeDoing()
                            1 -> initLeaveReview()
                            2 -> initContactSupport()
                        }
                    }
                }
            }, delay)
        }
    }

    internal fun initContactSupport() {
        setContentView(R.layout.dialog_contact_support)
        findViewById<View>(R.id.button_close).setOnClickListener(this)
        findViewById<View>(R.id.button_call_support).setOnClickListener(this)
        findViewById<View>(R.id.button_chat_support).setOnClickListener(this)
        findViewById<View>(R.id.button_email_support).setOnClickListener(this)
    }

    internal fun initLeaveReview() {
        setContentView(R.layout.dialog_leave_review)
        findViewById<View>(R.id.buttonNotNow).setOnClickListener(this)
        findViewById<View>(R.id.buttonSure).setOnClickListener(this)
    }

    internal fun initHowAreWeDoing() {
        setContentView(R.layout.dialog_how_we_doing)
        findViewById<View>(R.id.star_first).setOnClickListener(this)
        findViewById<View>(R.id.star_second).setOnClickListener(this)
        findViewById<View>(R.id.star_third).setOnClickListener(this)
        findViewById<View>(R.id.star_fourth).setOnClickListener(this)
        findViewById<View>(R.id.star_fifth).setOnClickListener(this)
        findViewById<View>(R.id.buttonNotNow).setOnClickListener(this)
        findViewById<View>(R.id.buttonDontAskAgain).setOnClickListener(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(EXTRA_CONTENT_ID, contentId)
        super.onSaveInstanceState(outState)
    }

    /**
     * Clears the flag before calling rateUs, then closes the dialog.
     */
    private fun rateOnGooglePlay() {
        setReviewUsFlagToFalse()
        rateUs()
        finish()
    }

    private fun callSupport() {
        callCustomerService()
        finish()
    }

    private fun goToEmail() {
        emailSupport()
        finish()
    }

    private fun chatWithSupport() {
        startChat()
        finish()
    }

    companion object {
        /**
         * loadContent's timer matches these as plain literals, and the value goes into the saved
         * state bundle, so any change must be made in all those places.
         */
        const val ID_HOW_WE_DOING = 0

        const val ID_RATE_US_ON_PLAY = 1

        const val ID_CONTACT_SUPPORT = 2
        const val EXTRA_CONTENT_ID = "com.brireto.EXTRA_RATEAPP_CONTENT_ID"
    }
}
