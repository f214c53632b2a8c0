// Stand-in for the accessors Kotlin Android Extensions generated for layout activity_first_sync
// (read by FirstSyncActivity).
package kotlinx.android.synthetic.main.activity_first_sync

import android.app.Activity
import android.widget.ProgressBar
import com.brireto.R

val Activity.pairViewProgress: ProgressBar get() = findViewById(R.id.pairViewProgress)
