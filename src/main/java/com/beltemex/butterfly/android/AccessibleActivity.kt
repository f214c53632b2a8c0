/*
 * Base activity that republishes its lifecycle callbacks on RxJava subjects and routes activity
 * and permission results to one-shot callbacks keyed by request code. prepareOnResult and
 * requestPermissions store a callback under a code, and the matching result override removes it
 * and invokes it. Both draw generated codes from one counter.
 */
package com.beltemex.butterfly.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.SparseArray

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import io.reactivex.subjects.PublishSubject

open class AccessibleActivity : AppCompatActivity(), ActivityAccess {

    override val activity: Activity? get() = this
    override val context: Context get() = this
    override var savedInstanceState: Bundle? = null

    /**
     * PublishSubjects replay nothing, so a subscriber sees only events after it subscribes; one
     * added after onResume waits for the next resume.
     */
    override val onResume: PublishSubject<Unit> = PublishSubject.create()
    override val onPause: PublishSubject<Unit> = PublishSubject.create()
    override val onLowMemory: PublishSubject<Unit> = PublishSubject.create()
    override val onDestroy: PublishSubject<Unit> = PublishSubject.create()
    override val onSaveInstanceState: PublishSubject<Bundle> = PublishSubject.create()
    override val onNewIntent: PublishSubject<Intent> = PublishSubject.create()
    override val onActivityResult: PublishSubject<Triple<Int, Int, Intent?>> = PublishSubject.create()

    // Generated request codes stay below 16 bits, as the support library requires.
    private var nextRequestCode = 0x4000
    private val resultCallbacks = SparseArray<(Int, Intent?) -> Unit>()
    private val permissionCallbacks = SparseArray<(Map<String, Int>) -> Unit>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Stored before super.onCreate so code run during the super call can already read it.
        this.savedInstanceState = savedInstanceState
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        onResume.onNext(Unit)
    }

    override fun onPause() {
        // Pause, low-memory and destroy are emitted before the super call, while resume, save and
        // new-intent are emitted after it.
        onPause.onNext(Unit)
        super.onPause()
    }

    override fun onLowMemory() {
        onLowMemory.onNext(Unit)
        super.onLowMemory()
    }

    override fun onDestroy() {
        onDestroy.onNext(Unit)
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // outState already holds the super class's saved state when subscribers add theirs.
        onSaveInstanceState.onNext(outState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        onNewIntent.onNext(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        onActivityResult.onNext(Triple(requestCode, resultCode, data))
        val callback = resultCallbacks[requestCode] ?: return
        // Removed before it runs, so each registration answers one result; a code with no callback
        // still reaches the stream above.
        resultCallbacks.remove(requestCode)
        callback(resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val callback = permissionCallbacks[requestCode] ?: return
        permissionCallbacks.remove(requestCode)
        // Pairs each permission with its grant code; a cancelled request with empty arrays yields
        // an empty map.
        callback(permissions.indices.associate { permissions[it] to grantResults[it] })
    }

    override fun performBackPress() {
        onBackPressed()
    }

    override fun prepareOnResult(presetCode: Int, onResult: (Int, Intent?) -> Unit): Int {
        // A zero preset means a generated code: the first is 0x4000, then 0x4001. A repeated
        // preset replaces the earlier callback.
        val code = if (presetCode != 0) presetCode else nextRequestCode++
        resultCallbacks.put(code, onResult)
        return code
    }

    override fun requestPermission(permission: String, onResult: (Boolean) -> Unit) {
        requestPermissions(arrayOf(permission)) {
            // A missing entry, as from a cancelled request, compares as not granted.
            onResult(it[permission] == PackageManager.PERMISSION_GRANTED)
        }
    }

    override fun requestPermissions(permission: Array<String>, onResult: (Map<String, Int>) -> Unit) {
        val code = nextRequestCode++
        permissionCallbacks.put(code, onResult)
        ActivityCompat.requestPermissions(this, permission, code)
    }
}
