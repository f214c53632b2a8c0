// Stand-in for the accessors Kotlin Android Extensions generated for layout intro_complete
// (read by IntroCompleteSubview).
package kotlinx.android.synthetic.main.intro_complete.view

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.brireto.R

/**
 * Each property declares a non-null type, so a missing id fails on access, unlike the generated
 * accessors, which return null.
 */
val View.brireto_head: LottieAnimationView get() = findViewById(R.id.brireto_head)
val View.brireto_logo: LottieAnimationView get() = findViewById(R.id.brireto_logo)
val View.all_set: TextView get() = findViewById(R.id.all_set)
val View.speech_text: TextView get() = findViewById(R.id.speech_text)
val View.speech_text2: TextView get() = findViewById(R.id.speech_text2)
val View.speech_text3: TextView get() = findViewById(R.id.speech_text3)
val View.speech_text4: TextView get() = findViewById(R.id.speech_text4)
val View.price: TextView get() = findViewById(R.id.price)
val View.next_button: Button get() = findViewById(R.id.next_button)
val View.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
