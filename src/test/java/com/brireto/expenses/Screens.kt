package com.brireto.expenses

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brireto.R
import com.brireto.Run
import com.brireto.application.BriretoApplication
import com.brireto.baseui.TabbedViewContainerActivity
import com.brireto.datamanagers.ActionListener
import com.brireto.datamanagers.CategoryDataManager
import com.brireto.realm.Category
import com.brireto.server.BriretoBackgroundSyncService
import com.brireto.ui.CardButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/**
 * A new user with one expense category ("Office", general), after the first sync the app runs
 * after log-in (FirstSyncActivity).
 */
fun syncedUser(): String = Run.newUser().also {
    var saved = false
    CategoryDataManager(Run.app, BriretoApplication.getRealm(Run.app)).save(Category().apply { name = "Office"; type = Category.TYPE_GE },
            object : ActionListener<Category> {
                override fun onSuccess(data: Category) { saved = true }
                override fun onError(errorMessage: String?, errorMessageResource: Int) = throw AssertionError(errorMessage)
            })
    Run.until { saved }
    val intent = Intent(Run.app, BriretoBackgroundSyncService::class.java).putExtra(BriretoBackgroundSyncService.STARTED_BY_USER, true)
    Robolectric.buildIntentService(BriretoBackgroundSyncService::class.java, intent).create().handleIntent()
}

/**
 * Calls a method of the backend stand-in this run started: it lives outside Robolectric's class
 * loader, where it feeds what the bank or the calendar would (transactions, meetings).
 */
fun server(method: String, vararg args: Any): Long {
    val type = ClassLoader.getSystemClassLoader().loadClass("standin.backend.BackendServer")
    return type.methods.first { it.name == method }.invoke(type.getField("running").get(null), *args) as Long
}

/** A photo of a receipt, as a file. */
fun picture(): File = File.createTempFile("receipt", ".jpg").apply {
    outputStream().use { Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
}

/** Opens screens as the phone does, and closes them at the end of each test as a user leaving them. */
abstract class ScreenTest {
    private val opened = mutableListOf<ActivityController<*>>()

    /** Forms share one static generator stack, so screens left open would be drawn again. */
    @After
    fun close() = opened.forEach { runCatching { it.pause().stop().destroy() } }

    fun <A : Activity> open(type: Class<A>, intent: Intent): A =
            Robolectric.buildActivity(type, intent).also { opened += it }.setup().get()

    /** Opens the activity [from] started last. */
    inline fun <reified A : Activity> next(from: Activity): A {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(A::class.java.name, intent.component!!.className)
        return open(A::class.java, intent)
    }

    /** The Expenses tab, on its unclassified (0) or classified (1) list. */
    fun expensesTab(classified: Boolean): TabbedViewContainerActivity {
        val tabs = open(TabbedViewContainerActivity::class.java, Intent(Run.app, TabbedViewContainerActivity::class.java))
        tabs.findViewById<View>(R.id.tabs_expenses).performClick()
        Run.idle()
        if (classified) click(tabs, R.id.secondOption)
        return tabs
    }

    fun click(activity: Activity, id: Int) = click(activity.findViewById<View>(id))

    fun click(view: View) {
        (if (view is CardButton) view.button else view).performClick()
        Run.idle()
    }

    /** The row view at [position] of a list, once the list shows it. */
    fun row(list: RecyclerView, position: Int): View {
        Run.until { list.findViewHolderForAdapterPosition(position) != null || false.also { list.scrollToPosition(position) } }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun snackbarText(activity: Activity): String? =
            activity.findViewById<View>(com.google.android.material.R.id.snackbar_text)?.let { (it as TextView).text.toString() }
}
