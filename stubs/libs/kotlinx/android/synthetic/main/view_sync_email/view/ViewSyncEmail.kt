// Stand-in for the accessors Kotlin Android Extensions generated for layout view_sync_email
// (read by SyncEmailView).
package kotlinx.android.synthetic.main.view_sync_email.view

import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.brireto.R

val View.forwardEmail: EditText get() = findViewById(R.id.forwardEmail)
val View.errorMessage: TextView get() = findViewById(R.id.errorMessage)
val View.progressView: ProgressBar get() = findViewById(R.id.progressView)
