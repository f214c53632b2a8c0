/*
 * Checks where the launcher leads and how login fails. A new user stays on the intro, whose pages
 * are present and whose sounds raise no logged crash. A signed-up user is sent on to the tabbed
 * screen. A wrong password returns the server's message, and the right password then logs in.
 */
package com.brireto

import android.os.Looper
import com.beltemex.butterfly.views.widget.SwapView
import com.brireto.baseui.TabbedViewContainerActivity
import com.brireto.login.tutorial2.IntroCollectiveActivity
import com.brireto.server.BriretoSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun aNewUserSeesTheIntro() {
        val activity = Robolectric.buildActivity(IntroCollectiveActivity::class.java).setup().get()
        // A null next activity means the intro did not forward anywhere.
        assertNull(shadowOf(activity).nextStartedActivity)
        // The content's first child must be a SwapView holding at least one page.
        assertTrue((activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as SwapView).childCount > 0)
        // Its sounds play: the app logs no failure of them.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        // A sound failure counts if any CrashLogger entry has a throwable with a stack frame from
        // a class ending in SoundKt; an entry without a throwable never counts.
        assertTrue(ShadowLog.getLogsForTag("CrashLogger").none { it.throwable?.stackTrace.orEmpty().any { it.className.endsWith("SoundKt") } })
    }

    @Test
    fun aLoggedInUserStartsOnTheTabs() {
        Run.newUser()
        val activity = Robolectric.buildActivity(IntroCollectiveActivity::class.java).setup().get()
        // The launcher forwards at once during setup, so its first started activity is the tabs.
        assertEquals(TabbedViewContainerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun logInWithTheWrongPasswordShowsTheServersMessage() {
        val email = Run.newUser()
        // The session's data is cleared before the two logins that follow.
        BriretoSession.getInstance(Run.app).clearData()
        assertEquals("Unable to log in with provided credentials.", Run.session(false, email, "nope")?.trim())
        // The same email with newUser's default password then logs in, giving a null message.
        assertNull(Run.session(false, email, "secret1"))
    }
}
