// Stand-in for the accessors Kotlin Android Extensions generated for layout auto_trip_test
// (read by AutoTripTestVG).
package kotlinx.android.synthetic.main.auto_trip_test.view

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.brireto.R
import com.google.android.gms.maps.MapView

/**
 * Each property declares a non-null type, so an id missing from the view's tree fails on access,
 * while the generated accessors return null.
 */
val View.selectTrip: Button get() = findViewById(R.id.selectTrip)
val View.replayTrip: Button get() = findViewById(R.id.replayTrip)
val View.mapView: MapView get() = findViewById(R.id.mapView)
val View.replaySpeed: Button get() = findViewById(R.id.replaySpeed)
val View.speedSelector: LinearLayout get() = findViewById(R.id.speedSelector)
val View.speedOne: Button get() = findViewById(R.id.speedOne)
val View.speedTwo: Button get() = findViewById(R.id.speedTwo)
val View.speedThree: Button get() = findViewById(R.id.speedThree)
val View.speedFour: Button get() = findViewById(R.id.speedFour)
val View.speedSetting: TextView get() = findViewById(R.id.speedSetting)
val View.tripSelected: TextView get() = findViewById(R.id.tripSelected)
val View.tripStart: TextView get() = findViewById(R.id.tripStart)
val View.tripDistance: TextView get() = findViewById(R.id.tripDistance)
