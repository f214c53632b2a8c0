/*
 * Background job that reads the device contacts and saves them to Realm. IntentService runs
 * onHandleIntent on a worker thread, so blocking there until the first contact list arrives does
 * not hold up the UI.
 */
package com.brireto.referfriend

import android.Manifest
import android.app.IntentService
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.brireto.application.BriretoApplication
import com.brireto.library.BriretoCrashLogger

class ContactService : IntentService(ContactService::class.java.simpleName) {
  override fun onHandleIntent(intent: Intent?) {
    // Without the contacts permission, the job ends quietly and stores nothing.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
        != PackageManager.PERMISSION_GRANTED) { return }

    val provider = BriretoContactsProvider(contentResolver)
    
    BriretoApplication.getRealm(this).use {
      // Any failure is logged and swallowed, and use closes the Realm either way.
      try {
        ContactRealmStorage(it).addItems(provider.contactsObservable.blockingFirst().toMutableList())
      } catch (e: Exception) {
        BriretoCrashLogger.logMessageToServerTracker("Exception occurred when attempting to get contacts")
        BriretoCrashLogger.logException(e)
      }
    }
  }
}
