/*
 * Builds the launcher activity under Robolectric with native graphics and follows it to the
 * activity it starts, if any. It then prints every visible text on that screen and saves a 1080 by
 * 1920 PNG of it. When the start.login property is set, a new user signs up and logs in before the
 * launcher is built, which changes where the launcher leads. After each activity is set up, the
 * main looper runs for three seconds of clock time, so delayed work has run before the screen is
 * read.
 */
package com.brireto

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brireto.login.tutorial2.IntroCollectiveActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The program's start (README): the launcher activity under Robolectric with the backend stand-in
 * running; prints what the first screen shows and writes target/start.png. With -Dstart.login a
 * new user signs up and logs in first, so the start opens the tabs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // Run.newUser blocks until the signup has succeeded, so the launcher already sees a
        // logged-in session.
        if (System.getProperty("start.login") != null) Run.newUser()
        val intro = Robolectric.buildActivity(IntroCollectiveActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        val next = shadowOf(intro.get()).nextStartedActivity
        // The intent the intro started is built as a real activity from its component's class
        // name; with no such intent, the intro itself is the screen that gets captured.
        val activity = if (next != null) Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<android.app.Activity>, next).setup().get() else intro.get()
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        val root = activity.window.decorView
        println("Screen: " + activity.javaClass.name)
        texts(root).forEach { println("  " + it) }
        // Measuring exactly at the bitmap's size and laying out at the origin makes the drawing
        // fill the 1080 by 1920 bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The file is placed under the directory named by the basedir property, and the quality
        // argument of 100 is passed to the PNG compressor.
        File(System.getProperty("basedir"), "target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }

    /**
     * Walks the tree depth-first in child order. A view that is not VISIBLE drops its whole
     * subtree, blank texts are skipped, and views that are neither text nor group add nothing.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
