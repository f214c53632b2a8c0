/*
 * Small helpers for setting view resources, handling clicks and finding a context's activity.
 */
package com.beltemex.butterfly.views

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.widget.TextView

import androidx.annotation.StringRes

fun TextView.setTextResource(@StringRes resource: Int) {
    setText(resource)
}

fun View.setBackgroundResource(resource: Int) {
    setBackgroundResource(resource)
}

fun View.onClick(action: () -> Unit) {
    setOnClickListener { action() }
}

/**
 * Unwraps ContextWrapper layers until it reaches an Activity; an application context ends at its
 * base context and gives null.
 */
fun Context.getActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext?.getActivity()
    else -> null
}
