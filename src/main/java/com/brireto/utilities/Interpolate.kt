/*
 * Blends a start value toward an end value by fraction t, as a*(1-t)+b*t, either as plain floats,
 * as packed ARGB colours channel by channel, or through HSV with alpha blended linearly.
 */
package com.brireto.utilities

import android.graphics.Color

object Interpolate {
    val float: (Float, Float, Float) -> Float = { a, t, b ->
        (a * (1 - t) + b * t)
    }

    val rgb: (Int, Float, Int) -> Int = { a, t, b ->
        Color.argb(
                (Color.alpha(a) * (1 - t) + Color.alpha(b) * t).toInt(),
                (Color.red(a) * (1 - t) + Color.red(b) * t).toInt(),
                (Color.green(a) * (1 - t) + Color.green(b) * t).toInt(),
                (Color.blue(a) * (1 - t) + Color.blue(b) * t).toInt()
        )
    }

    /**
     * Example of the hue step: from 350 to 10, deltaHue is (10-350+540)%360-180 = 20, so t = 0.5
     * gives (350+10+360)%360 = 0, passing through red rather than back across the wheel.
     */
    val hsv: (Int, Float, Int) -> Int = { a, t, b ->
        val fromHsv = FloatArray(3)
        Color.colorToHSV(a, fromHsv)
        val toHsv = FloatArray(3)
        Color.colorToHSV(b, toHsv)
        val alpha = Color.alpha(a)
        val alpha2 = Color.alpha(b)
        // signed hue difference along the shorter way around the colour wheel
        val deltaHue = ((toHsv[0] - fromHsv[0] + 540) % 360.0 - 180).toFloat()
        val finalHsv = FloatArray(3)
        finalHsv[0] = (fromHsv[0] + deltaHue * t + 360) % 360
        finalHsv[1] = fromHsv[1] * (1 - t) + toHsv[1] * t
        finalHsv[2] = fromHsv[2] * (1 - t) + toHsv[2] * t
        Color.HSVToColor((alpha * (1 - t) + alpha2 * t).toInt(), finalHsv)
    }
}
