/*
 * Base for objects that build a view from an ActivityAccess; its member View.removed reaches the
 * package-level detach condition through getRemoved.
 */
package com.beltemex.butterfly.views

import android.view.View

import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.rx.DisposeCondition
import com.beltemex.butterfly.rx.getRemoved

typealias ViewDependency = ActivityAccess

abstract class ViewGenerator {
    abstract fun generate(dependency: ActivityAccess): View

    val View.removed: DisposeCondition get() = getRemoved()
}
