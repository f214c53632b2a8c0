package com.brireto.expenses

import android.content.Intent
import com.brireto.Run
import com.brireto.application.BriretoApplication
import com.brireto.datamanagers.ActionListener
import com.brireto.datamanagers.CategoryDataManager
import com.brireto.realm.Category
import com.brireto.server.BriretoBackgroundSyncService
import org.robolectric.Robolectric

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
