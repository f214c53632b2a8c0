/*
 * Turns a (View) -> Unit function into a View.OnClickListener that passes the clicked view to it.
 */
package com.brireto.misc

import android.view.View

class ViewClickAdapter(private val function: (View) -> Unit) : View.OnClickListener {
    override fun onClick(view: View?) {
        function.invoke(view!!)
    }
}
