// Stand-in for the accessors Kotlin Android Extensions generated for layout view_voice_log
// (read by VoiceDebugLogView).
package kotlinx.android.synthetic.main.view_voice_log.view

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.brireto.R

val View.logList: RecyclerView get() = findViewById(R.id.logList)
val View.clearButton: Button get() = findViewById(R.id.clearButton)
