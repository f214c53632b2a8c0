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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /** Signs up (or logs in) through the app's session against the server stand-in; returns the failure message, null on success. */
    private fun session(signUp: Boolean, email: String, password: String): String? {
        val done = CountDownLatch(1)
        var failure: String? = null
        val session = BriretoSession.getInstance(RuntimeEnvironment.getApplication())
        val listener = object : BriretoSession.BriretoSessionListener {
            override fun onLoginSuccess() = done.countDown()
            override fun onLoginFailed(errorMessage: String) { failure = errorMessage; done.countDown() }
            override fun onLoginExpired() { failure = "expired"; done.countDown() }
            override fun onUserSaved() {}
        }
        session.addListener(listener)
        if (signUp) session.signupUser(email, password) else session.loginUser(email, password)
        while (!done.await(50, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle()
        session.removeListener(listener)
        return failure
    }

    @Test
    fun aNewUserSeesTheIntro() {
        val activity = Robolectric.buildActivity(IntroCollectiveActivity::class.java).setup().get()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue((activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as SwapView).childCount > 0)
    }

    @Test
    fun aLoggedInUserStartsOnTheTabs() {
        assertNull(session(true, "start@example.com", "secret1"))
        val activity = Robolectric.buildActivity(IntroCollectiveActivity::class.java).setup().get()
        assertEquals(TabbedViewContainerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun logInWithTheWrongPasswordShowsTheServersMessage() {
        assertNull(session(true, "wrong@example.com", "secret1"))
        BriretoSession.getInstance(RuntimeEnvironment.getApplication()).clearData()
        assertEquals("Unable to log in with provided credentials.", session(false, "wrong@example.com", "nope")?.trim())
        assertNull(session(false, "wrong@example.com", "secret1"))
    }
}
