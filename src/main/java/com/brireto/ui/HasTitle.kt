package com.brireto.ui

import android.content.res.Resources
import com.brireto.R

/**
 * Placed on an object that provides a title and a back button label.
 */
interface HasTitle {
    fun getTitle(resources: Resources): String
    /**
     * Returns the shared label_back string unless an implementer overrides it.
     */
    fun getCustomBackButtonName(resources: Resources): String = resources.getString(R.string.label_back)
}
