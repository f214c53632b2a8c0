/*
 * Turns a TextWatcher into one callback that gets the text after each change, with null given as
 * an empty string; the other hooks do nothing.
 */
package com.brireto.more

import android.text.Editable
import android.text.TextWatcher

internal class EditProfileWatcher(val afterChange: (String) -> Unit) : TextWatcher {
	override fun afterTextChanged(s: Editable?) {
		afterChange(s?.toString()?:"")
	}

	override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

	override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }


}
