/*
 * Walks the sign-in, sign-up and log-out flows through the real screens and checks what reaches
 * preferences, Realm and the server. Robolectric doesn't launch the activities a screen starts.
 * Each step therefore reads the intent the previous screen started and builds that activity
 * itself. The intro's steps animate, so settle() advances the main looper before the step on show
 * is read. Tests that need a signed-out start call Run.newUser() to create an account, then clear
 * the session's data.
 */
package com.brireto.sync

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.brireto.R
import com.brireto.Run
import com.brireto.application.BriretoApplication
import com.brireto.baseui.FirstSyncActivity
import com.brireto.baseui.TabbedViewContainerActivity
import com.brireto.baseui.ViewContainerActivity
import com.brireto.login.tutorial2.IntroCollectiveActivity
import com.brireto.realm.Business
import com.brireto.realm.User
import com.brireto.server.API
import com.brireto.server.BriretoBackgroundSyncService
import com.brireto.server.BriretoSession
import com.brireto.settings.NewSettingsView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    /** The intro as a returning user sees it: the landing. */
    private fun landing(): Activity {
        IntroCollectiveActivity.prefs(Run.app).edit().putBoolean(IntroCollectiveActivity.INTRO_VIEWED, true).commit()
        return Robolectric.buildActivity(IntroCollectiveActivity::class.java).setup().get().also { settle() }
    }

    /** Lets the intro's transitions run. */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)

    /** The intro step on show. */
    private fun shown(intro: Activity): View =
        (intro.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).let { it.getChildAt(it.childCount - 1) }

    /** The landing's sign-in button opens LogInView; returns its activity. */
    private fun logInScreen(): Activity {
        val intro = landing()
        intro.findViewById<View>(R.id.landing_sign_in).performClick()
        // The click only records an intent; it is built into a ViewContainerActivity here and set
        // up through resume.
        return Robolectric.buildActivity(ViewContainerActivity::class.java, shadowOf(intro).nextStartedActivity).setup().get()
    }

    private fun logIn(screen: Activity, email: String, password: String) {
        screen.findViewById<TextView>(R.id.emailField).text = email
        screen.findViewById<TextView>(R.id.passwordField).text = password
        screen.findViewById<View>(R.id.log_in_submit).performClick()
    }

    @Test
    fun logInSyncsFirstThenOpensTheTabs() {
        val email = Run.newUser()
        // Clears the stored session so the screens start signed out while the new account still
        // exists on the server.
        BriretoSession.getInstance(Run.app).clearData()
        val screen = logInScreen()
        logIn(screen, email, "secret1")
        // The assertion sits inside the wait, so any other started activity fails at once instead
        // of waiting on.
        Run.until { shadowOf(screen).nextStartedActivity?.also { assertEquals(FirstSyncActivity::class.java.name, it.component!!.className) } != null }
        val realm = BriretoApplication.getRealm(Run.app)
        val prefs = PreferenceManager.getDefaultSharedPreferences(Run.app)
        assertEquals(email, User.getCurrent(realm).email)
        // The token kept on Realm's User and the API key in default preferences must be the same
        // value.
        assertEquals(User.getCurrent(realm).token, prefs.getString(BriretoSession.API_KEY, null))

        val firstSync = Robolectric.buildActivity(FirstSyncActivity::class.java).setup().get()
        // The service intent already queued on the app is taken and run with start id 1, as the
        // system would.
        Robolectric.buildService(BriretoBackgroundSyncService::class.java, shadowOf(Run.app).nextStartedService).create().startCommand(0, 1)
        var next: Intent? = null
        Run.until(30) { shadowOf(firstSync).nextStartedActivity.also { next = it } != null }
        assertEquals(TabbedViewContainerActivity::class.java.name, next!!.component!!.className)
        // LAST_SYNC reads 0 when unset, so any positive value shows that a sync finished and
        // recorded its time.
        assertTrue(prefs.getLong(BriretoBackgroundSyncService.LAST_SYNC, 0) > 0)
        // The tabs open on the sync's success; its smart match and address steps run on after it.
        Run.until(30) { !BriretoBackgroundSyncService.sSyncing }
        realm.close()
    }

    @Test
    fun aWrongPasswordShowsTheServersMessage() {
        val email = Run.newUser()
        BriretoSession.getInstance(Run.app).clearData()
        val screen = logInScreen()
        logIn(screen, email, "wrong")
        Run.until { ShadowToast.shownToastCount() > 0 }
        // Only the part after the colon is checked, with surrounding whitespace trimmed, so
        // whatever the screen puts in front is left open.
        assertTrue(ShadowToast.getTextOfLatestToast().trim().endsWith(": Unable to log in with provided credentials."))
        // No next screen and no session show that the failed login left the user signed out.
        assertNull(shadowOf(screen).nextStartedActivity)
        assertTrue(!BriretoSession.getInstance(Run.app).isLoggedIn)
    }

    @Test
    fun signUpThenNameAndPhoneReachTheServer() {
        val intro = landing()
        intro.findViewById<View>(R.id.landing_sign_up).performClick()
        settle()
        val signUp = shown(intro)
        // nanoTime makes the address unique on every run, so sign-up always registers a fresh
        // account.
        signUp.findViewById<TextView>(R.id.email).text = "new${System.nanoTime()}@example.com"
        signUp.findViewById<TextView>(R.id.password).text = "secret1"
        signUp.findViewById<View>(R.id.next_button).performClick()
        // The looper is advanced inside each check because the step change is animated; the wait
        // ends once the name step is on top.
        Run.until { settle(); shown(intro).findViewById<View>(R.id.first_name) != null }
        val name = shown(intro)
        name.findViewById<TextView>(R.id.first_name).text = "Ada"
        name.findViewById<TextView>(R.id.last_name).text = "Lovelace"
        name.findViewById<TextView>(R.id.phone).text = "5551234567"
        name.findViewById<View>(R.id.next_button).performClick()
        // The name step leaving the top shows that its Next finished and the flow moved on.
        Run.until { settle(); shown(intro).findViewById<View>(R.id.first_name) == null }

        val realm = BriretoApplication.getRealm(Run.app)
        val user = User.getCurrent(realm)
        // Read back from the server with the new user's token, so the check covers what was sent
        // rather than what was kept locally.
        val remote = API.getInstance().apiService.getUser(User.tokenString(user), user.id).execute().body()!!
        assertEquals("Ada", remote.get("firstname").asString)
        assertEquals("Lovelace", remote.get("lastname").asString)
        // Compared with the field's own text rather than the typed digits, so any formatting the
        // field applies has to reach the server unchanged.
        assertEquals(name.findViewById<TextView>(R.id.phone).text.toString(), remote.get("phone_number").asString)
        realm.close()
    }

    @Test
    fun logOutEmptiesPrefsAndRealmAndGoesBackToTheIntro() {
        Run.newUser()
        val settings = Robolectric.buildActivity(ViewContainerActivity::class.java,
                Intent(Run.app, ViewContainerActivity::class.java).putExtra(ViewContainerActivity.KEY_VIEW_NAME, NewSettingsView::class.java.name)).setup().get()
        // Logging out asks for confirmation; the dialog's OK does the work.
        settings.findViewById<View>(R.id.logout).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_ok).performClick()
        assertEquals(IntroCollectiveActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        // Every default preference is gone, not only the API key.
        assertEquals(emptyMap<String, Any>(), PreferenceManager.getDefaultSharedPreferences(Run.app).all)
        val realm = BriretoApplication.getRealm(Run.app)
        // A freshly opened Realm holds no user and no businesses, so the local data was wiped as
        // well.
        assertNull(realm.where(User::class.java).findFirst())
        assertEquals(0L, realm.where(Business::class.java).count())
        realm.close()
    }
}
