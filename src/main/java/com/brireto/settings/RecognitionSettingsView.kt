/*
 * Declares a view built from a context, container and optional arguments.
 */
package com.brireto.settings

import android.content.Context
import android.os.Bundle
import com.brireto.baseui.ViewContainer

class RecognitionSettingsView(context: Context, container: ViewContainer, arguments: Bundle?)
