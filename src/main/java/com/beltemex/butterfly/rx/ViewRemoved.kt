/*
 * Returns the view's detach condition through a function rather than a property.
 */
package com.beltemex.butterfly.rx

import android.view.View

fun View.getRemoved(): DisposeCondition = removed
