/*
 * Calls the supplied callback when a field loses focus and its text is empty.
 */
package com.brireto.more

import android.view.View
import android.widget.EditText

internal class ProfileFocusListener(val onLoseFocusAndTextEmpty: () -> Unit)
    : View.OnFocusChangeListener
{
    override fun onFocusChange(v: View?, hasFocus: Boolean)
    {
        if(!hasFocus)
        {
            val editText = v as? EditText
            // If v is not an EditText, the null text becomes the string "null", so the callback
            // does not fire.
            if(editText?.text.toString().isEmpty())
                onLoseFocusAndTextEmpty()
        }
    }

}
