/*
 * Declares what a host offers the views it contains: a Realm, the hosting activity, and navigation
 * to activity or view classes or view generators, with optional bundle, request code and animation
 * array. It also covers history-clearing and modal variants, activity results and permissions.
 * TopTabContainedView implements it by sending navigation up to its own container and results down
 * to its current child.
 */
package com.brireto.baseui

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.brireto.BriretoViewGenerator

import io.realm.Realm

interface ViewContainer {

    val realm: Realm

    //region GO TO VIEW

    fun goTo(viewGenerator: BriretoViewGenerator, requestCode: Int, animations: IntArray?)

    fun goTo(activityOrView: Class<*>, requestCode: Int, bundle: Bundle, animations: IntArray?)

    /**
     * animations defaults to null, so a call with just a generator is also valid.
     */
    fun goTo(viewGenerator: BriretoViewGenerator, animations: IntArray? = null)

    fun goTo(viewGenerator: BriretoViewGenerator, bundle: Bundle)

    fun goTo(activityOrView: Class<*>)

    fun goTo(activityOrView: Class<*>, bundle: Bundle)

    fun goTo(activityOrView: Class<*>, animations: IntArray?)

    fun goTo(activityOrView: Class<*>, bundle: Bundle, animations: IntArray?)

    fun goTo(activityOrView: Class<*>, requestCode: Int)

    fun goTo(activityOrView: Class<*>, requestCode: Int, bundle: Bundle)

    fun goTo(activityOrView: Class<*>, requestCode: Int, animations: IntArray?)

    //endregion

    //region CLEAR AND GO
    fun goToAndClearHistory(activityOrView: Class<*>)

    fun goToAndClearHistory(activityOrView: Class<*>, bundle: Bundle)

    //endregion

    //region OTHERS
    fun goToModal(activityOrView: Class<*>, requestCode: Int)

    fun goToModal(activityOrView: Class<*>, requestCode: Int, bundle: Bundle)
    //endregion

    //region RESULTS
    fun startActivityForResult(intent: Intent, requestCode: Int)
    //endregion

    fun requestPermissions(code: Int, permission: Array<String>)

    fun setViewResult(code: Int, data: Intent?)

    /**
     * The default wraps the single permission in a one-element array and calls requestPermissions;
     * implementations may override it.
     */
    fun requestPermission(code: Int, permission: String) {
        requestPermissions(code, arrayOf(permission))
    }

    fun viewFinish()

    /**
     * The view now hosted, or null when there is none.
     */
    val containedView: BaseContainedView?

    val containerActivity: AppCompatActivity
}
