// Stand-in for the accessors Kotlin Android Extensions generated for layout trip_test_select_trip
// (read by TripTestSelectTrip).
package kotlinx.android.synthetic.main.trip_test_select_trip.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.brireto.R

val View.tripList: RecyclerView get() = findViewById(R.id.tripList)
