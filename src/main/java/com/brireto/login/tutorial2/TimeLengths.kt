/*
 * Estimates reading time for string resources from their visible length.
 */
package com.brireto.login.tutorial2

import android.text.Html
import android.view.View

val MsPerCharacter = 20L
val msReadWait = 1500L

/**
 * Tags are stripped first, so 50 visible characters give 1000 ms.
 */
fun View.MsForText(textRes: Int): Long =
        Html.fromHtml(resources.getString(textRes)).length * MsPerCharacter
