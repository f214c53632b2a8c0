/*
 * Robolectric tests that drive onboarding and account screens end to end: the sign-up steps of the
 * intro, the intro's line-by-line text reveal, the expired-login dialog, forgot password, profile
 * editing with a gallery logo, and the database-export deep link. Each test builds activities with
 * Robolectric, acts on their views, then advances the main looper through settle or the Run
 * helpers until a condition holds. The private helpers share one layout rule: the intro shows its
 * current step as the last child of the content view's first child, so shown and click act only on
 * the topmost step. Several tests also talk to the server behind API and over plain HTTP
 * connections, so their results depend on its answers.
 */
package com.brireto.start

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.beltemex.butterfly.views.ViewTransition
import com.brireto.R
import com.brireto.Run
import com.brireto.application.BriretoApplication
import com.brireto.baseui.TabbedViewContainerActivity
import com.brireto.baseui.ViewContainerActivity
import com.brireto.deeplink.DeepLinkActivity
import com.brireto.login.LogInView
import com.brireto.login.tutorial2.IntroCollectiveActivity
import com.brireto.login.tutorial2.IntroSetTripTrackingSubview
import com.brireto.login.tutorial2.onTimeline
import com.brireto.login.tutorial2.textScroll
import com.brireto.more.EditProfileView
import com.brireto.more.ProfileView
import com.brireto.realm.User
import com.brireto.server.API
import com.brireto.server.BriretoSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {

    /**
     * Runs the main-looper work due within the next three seconds of simulated time, so posted
     * tasks and transitions scheduled in that window finish before the next step.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)

    /**
     * Searches only the last child of the content frame's first child; for the intro that is the
     * most recently pushed step, so views of steps underneath are not found. A ClassCastException
     * follows if that first child is not a ViewGroup.
     */
    private fun shown(intro: Activity): View =
        (intro.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).let { it.getChildAt(it.childCount - 1) }

    /**
     * Clicks inside the top step only, then settles so any step pushed by the click is in place
     * before the caller looks up its views. Throws NullPointerException if the top step has no
     * view with that id.
     */
    private fun click(intro: Activity, id: Int) {
        shown(intro).findViewById<View>(id).performClick()
        settle()
    }

    /**
     * Hosts the given view class, passed by its fully qualified name under KEY_VIEW_NAME, and runs
     * the activity through setup to its resumed state.
     */
    private fun screen(view: Class<*>) = Robolectric.buildActivity(ViewContainerActivity::class.java,
        Intent(Run.app, ViewContainerActivity::class.java).putExtra(ViewContainerActivity.KEY_VIEW_NAME, view.name)).setup().get()

    @Test
    fun signUpStepsAfterTripTrackingEndOnTheTabs() {
        Run.newUser()
        val intro = Robolectric.buildActivity(IntroCollectiveActivity::class.java,
            Intent(Run.app, IntroCollectiveActivity::class.java).putExtra(IntroCollectiveActivity.EXTRA_EXTERNAL_ENTRY, true)).setup().get()
        // Pushes the trip-tracking step straight onto the shared stack with no transition; the
        // three disable clicks below then answer that step and the two steps after it, in order.
        IntroCollectiveActivity.stack.push(IntroSetTripTrackingSubview(IntroCollectiveActivity.stack) to ViewTransition.NONE)
        settle()
        click(intro, R.id.disable) // trip tracking off
        click(intro, R.id.disable) // no calendar upload
        click(intro, R.id.disable) // no bank
        shown(intro).findViewById<TextView>(R.id.forwardEmail).text = "receipts@example.com"
        click(intro, R.id.link_email)
        // The email step is gone once the top step no longer has a forwardEmail field, which is
        // when linking has moved the intro on.
        Run.until { settle(); shown(intro).findViewById<View>(R.id.forwardEmail) == null }
        // The stored value must be false even though the lookup defaults to true, so a missing key
        // fails the check.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(Run.app).getBoolean("com.brireto.upload_calendar_events2", true))

        click(intro, R.id.next_button)
        var next: Intent? = null
        // Polls until the intro starts an activity; the intent is kept in next because the lambda
        // may only return a Boolean.
        Run.until { shadowOf(intro).nextStartedActivity.also { next = it } != null }
        assertEquals(TabbedViewContainerActivity::class.java.name, next!!.component!!.className)
    }

    @Test
    fun aSkipDuringOneLineOfTheIntroLeavesTheLastLineShown() {
        val label = TextView(Run.app)
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(label)
        // Frames come only as the clock is moved, so the first line can be caught mid-reveal.
        ShadowChoreographer.setPaused(true)
        // Queues two lines on one timeline, each revealed by textScroll with the same duration
        // argument of 300.
        label.onTimeline {
            textScroll(300, label, "Hi there")
            textScroll(300, label, "Let's start")
        }
        // Steps the clock 10 ms at a time and stops as soon as the first line is fully shown,
        // before the second line starts.
        Run.until { shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS); label.text.toString() == "Hi there" }
        // The tap during the reveal is the skip; after settling, the label must show the last line
        // rather than the first.
        label.performClick()
        settle()
        // Frames are delivered normally again before the assertion.
        ShadowChoreographer.setPaused(false)
        assertEquals("Let's start", label.text.toString())
    }

    @Test
    fun anExpiredLoginOffersLogInAgainThenLogOut() {
        val email = Run.newUser()
        val tabs = Robolectric.buildActivity(TabbedViewContainerActivity::class.java).setup().get()
        // Sends a request with a token the server rejects, idles so the app reacts, and returns
        // the alert it shows; the cast fails if the latest dialog is not an AlertDialog.
        val unauthorized = { API.getInstance().apiService.getUser("Token stale", 1L).execute(); Run.idle(); ShadowDialog.getLatestDialog() as AlertDialog }

        // Item 0 is the log-in-again choice; it starts the login screen for a result under request
        // code 127 with the re-login flag set.
        unauthorized().listView.performItemClick(null, 0, 0)
        val login = shadowOf(tabs).nextStartedActivityForResult
        assertEquals(127, login.requestCode)
        assertTrue(login.intent.getBooleanExtra(LogInView.EXTRA_RE_LOGIN, false))
        // Builds whichever activity class the intent names, with that intent, as the system would.
        val modal = Robolectric.buildActivity(Class.forName(login.intent.component!!.className) as Class<Activity>, login.intent).setup().get()
        modal.findViewById<TextView>(R.id.emailField).text = email
        modal.findViewById<TextView>(R.id.passwordField).text = "secret1"
        modal.findViewById<View>(R.id.log_in_submit).performClick()
        Run.until { modal.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(modal).resultCode)
        // Hands the OK result back to the tabs, as the system does once the login screen has
        // finished.
        shadowOf(tabs).receiveResult(login.intent, Activity.RESULT_OK, null)

        // Handled, so the next 401 asks again; this time log out
        unauthorized().listView.performItemClick(null, 1, 1)
        // Item 1 logs out: the tabs start the intro activity and the session no longer counts as
        // logged in.
        assertEquals(IntroCollectiveActivity::class.java.name, shadowOf(tabs).nextStartedActivity.component!!.className)
        assertFalse(BriretoSession.getInstance(Run.app).isLoggedIn)
    }

    @Test
    fun forgotPasswordShowsTheServersFormWhichTakesAKnownEmail() {
        val email = Run.newUser()
        val login = screen(LogInView::class.java)
        login.findViewById<View>(R.id.log_in_forgot).performClick()
        // Starts the screen that the forgot-password link opened, which holds a WebView.
        val forgot = Robolectric.buildActivity(ViewContainerActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        // The test takes the URL last loaded into the WebView and talks to that page directly over
        // HTTP.
        val url = URL(shadowOf(forgot.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        // Setting doOutput makes HttpURLConnection send a POST; the form string is written as the
        // body and the reply text is returned.
        val post = { form: String -> (url.openConnection() as HttpURLConnection).run { doOutput = true; outputStream.use { it.write(form.toByteArray()) }; inputStream.reader().readText() } }
        assertTrue(url.readText().contains("name=\"email\""))
        assertTrue(post("email=" + URLEncoder.encode(email, "UTF-8")).contains("sent to $email"))
        // An address with no account gets the form's error text instead of the sent message.
        assertTrue(post("email=nobody%40example.com").contains("Enter the email of your account."))
    }

    @Test
    fun anEditedProfileAndAGalleryLogoAreSavedOnTheServerAndLocally() {
        Run.newUser()
        val profile = screen(ProfileView::class.java)
        profile.findViewById<View>(R.id.editButton).performClick()
        // The controller is kept so the activity can be paused and resumed after the picker
        // returns.
        val controller = Robolectric.buildActivity(ViewContainerActivity::class.java, shadowOf(profile).nextStartedActivity).setup()
        val edit = controller.get()
        assertTrue(edit.containedView is EditProfileView)
        // With storage permission already granted, the logo click starts the picker for a result
        // under request code 131.
        shadowOf(Run.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        edit.findViewById<View>(R.id.editLogo).performClick()
        val pick = shadowOf(edit).nextStartedActivityForResult
        assertEquals(131, pick.requestCode)
        val png = File(Run.app.cacheDir, "logo.png")
        // Writes an 8 by 8 PNG into the cache; the picker result below points at this file.
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // Pausing and resuming mimics coming back from the picker; the loop then waits until the
        // chosen image shows in the logo view.
        controller.pause().resume()
        Run.until { edit.findViewById<ImageView>(R.id.companyLogo).drawable != null }
        edit.findViewById<TextView>(R.id.firstName).text = "Grace"
        edit.findViewById<TextView>(R.id.lastName).text = "Hopper"
        edit.findViewById<View>(R.id.buttonSave).performClick()
        Run.until { edit.isFinishing }

        // The saved profile is checked in two places: the local Realm user and the user read back
        // from the server.
        val realm = BriretoApplication.getRealm(Run.app)
        val user = User.getCurrent(realm)
        assertEquals("Grace", user.firstname)
        // Fetches the user with the locally stored token; the logo must be a server file path and
        // equal the logo saved locally.
        val remote = API.getInstance().apiService.getUser(User.tokenString(user), user.id).execute().body()!!
        assertEquals("Grace", remote.get("firstname").asString)
        assertEquals("Hopper", remote.get("lastname").asString)
        assertTrue(remote.get("logo").asString.contains("rest/web/file/"))
        assertEquals(remote.get("logo").asString, user.logo)
        realm.close()
    }

    @Test
    fun theExportDbLinkMailsACopyOfTheRealmFile() {
        val email = Run.newUser()
        // The last path segment, T-77, ends up in the mail subject.
        val link = Robolectric.buildActivity(DeepLinkActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://app.ledger-assist.example/support/ExportDB/T-77"))).setup().get()
        var mail: Intent? = null
        // Polls until the link activity starts an activity, keeping the intent in mail.
        Run.until { shadowOf(link).nextStartedActivity.also { mail = it } != null }
        assertEquals(Intent.ACTION_SEND, mail!!.action)
        assertEquals("Android Database Upload: T-77", mail!!.getStringExtra(Intent.EXTRA_SUBJECT))
        val stream = mail!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The attachment is served through the app's FileProvider authority, not as a file path.
        assertEquals("com.brireto.fileprovider", stream.authority)
        // The mail app reads the copy through the granted content URI; no public copy is left.
        assertTrue(mail!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading the attached copy must show the current user's email, so it is the live
        // database's contents.
        assertTrue(Run.app.contentResolver.openInputStream(stream)!!.reader().readText().contains("email=\"$email\""))
        assertFalse(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "brireto.realm").exists())
        // The link activity finishes once the mail intent has been handed off.
        assertTrue(link.isFinishing)
    }
}
