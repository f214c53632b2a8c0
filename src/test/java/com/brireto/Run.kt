package com.brireto

import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.brireto.baseui.ViewContainerActivity
import com.brireto.server.BriretoSession
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.atomic.AtomicLong

/** What the tests share: the app, the main looper, and a user signed up on the backend stand-in. */
object Run {
    private val users = AtomicLong(System.currentTimeMillis())

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds (network answers and workers arrive meanwhile). */
    fun until(seconds: Int = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(20)
        }
    }

    /** Signs up (or logs in) through the app's session; the failure message, or null on success. */
    fun session(signUp: Boolean, email: String, password: String): String? {
        var result: String? = null
        var done = false
        val session = BriretoSession.getInstance(app)
        val listener = object : BriretoSession.BriretoSessionListener {
            override fun onLoginSuccess() { done = true }
            override fun onLoginFailed(errorMessage: String) { result = errorMessage; done = true }
            override fun onLoginExpired() { result = "expired"; done = true }
            override fun onUserSaved() {}
        }
        session.addListener(listener)
        if (signUp) session.signupUser(email, password) else session.loginUser(email, password)
        until { done }
        session.removeListener(listener)
        return result
    }

    /** A new user, signed up and logged in; returns the email. */
    fun newUser(password: String = "secret1"): String =
        "user${users.incrementAndGet()}@example.com".also { check(session(true, it, password) == null) }
}

/** Opens [view] in a ViewContainerActivity, as the app's goTo does. */
fun open(view: Class<*>, args: Bundle = Bundle()) = Robolectric.buildActivity(ViewContainerActivity::class.java,
        Intent(Run.app, ViewContainerActivity::class.java).putExtras(args).putExtra(ViewContainerActivity.KEY_VIEW_NAME, view.name)).setup()

/** Runs the looper with the clock moving until [done] holds; a timeout names the last toast. */
fun until(done: () -> Boolean) = try {
    Run.until { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }
} catch (e: IllegalStateException) {
    throw AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast())
}
