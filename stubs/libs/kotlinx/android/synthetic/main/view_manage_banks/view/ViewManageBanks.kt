// Stand-in for the accessors Kotlin Android Extensions generated for layout view_manage_banks
// (read by ManageBanksView).
package kotlinx.android.synthetic.main.view_manage_banks.view

import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.brireto.R

val View.bankList: RecyclerView get() = findViewById(R.id.bankList)
val View.back: ImageButton get() = findViewById(R.id.back)
val View.add: ImageButton get() = findViewById(R.id.add)
val View.pairViewProgress: ProgressBar get() = findViewById(R.id.pairViewProgress)
