/*
 * Shows a three-page swipeable image tutorial with a row of dot indicators and a check button that
 * closes the view. Construction clears the first-visit preference, inflates the layout, builds one
 * indicator per image with the first marked selected, then attaches the adapter and this page
 * listener. Each page change repaints every indicator's background and, on page index 2 (the last
 * of the three), fades the check button to full opacity.
 */
package com.brireto.expense

import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import com.brireto.R
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.ViewContainer

class SmartMatchTutorial(context: Context, container: ViewContainer, arguments: Bundle) : BaseContainedView(context, container, arguments),
        ViewPager.OnPageChangeListener {
    val imageResources = intArrayOf(
            R.drawable.smartmatch_tutorial_one,
            R.drawable.smartmatch_tutorial_two,
            R.drawable.smartmatch_tutorial_three
    )
    private lateinit var pager: ViewPager
    private lateinit var checkButton: ImageButton
    private lateinit var indicatorLayout: LinearLayout

    init {
        // Runs before anything else, so the flag is cleared even if the tutorial is closed at
        // once; apply() writes asynchronously.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("com.brireto.preferences.FIRST_SMART_MATCH_VISIT", false).apply()

        inflate(context, R.layout.tutorials_smartmatch, this)
        pager = findViewById(R.id.smartmatch_tutorial_pager)
        checkButton = findViewById(R.id.smartmatch_tutorial_check)
        indicatorLayout = findViewById(R.id.pager_select_indicator_layout)

        findViewById<View>(R.id.smartmatch_tutorial_check).apply {
            setOnClickListener(this@SmartMatchTutorial::checkButtonClicked)
        }

        // Index 0 gets the selected layout and background, matching the pager's starting page.
        imageResources.forEachIndexed { index, image ->
            val indicator = LayoutInflater.from(indicatorLayout.context).inflate(
                    if (index == 0) R.layout.pager_indicator_selected else R.layout.pager_indicator_unselected, indicatorLayout, false)
            indicator.setBackgroundResource(
                    if (index == 0) {
                        R.drawable.pager_indicator_primary_selected
                    } else {
                        R.drawable.pager_indicator_primary_unselected
                    }
            )
            indicatorLayout.addView(indicator)
        }

        pager.adapter = SmartMatchPagerAdapter(imageResources)
        pager.addOnPageChangeListener(this)
    }

    fun checkButtonClicked(v: View) {
        finish()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }

    override fun onPageSelected(position: Int) {
        // Repaints every dot rather than tracking the previous one; selecting page 1 of 3 gives
        // unselected, selected, unselected.
        for (i in 0 until indicatorLayout.childCount) {
            indicatorLayout.getChildAt(i).setBackgroundResource(
                    if (i == position) {
                        R.drawable.pager_indicator_primary_selected
                    } else {
                        R.drawable.pager_indicator_primary_unselected
                    }
            )
        }

        // Alpha is only raised here, so once shown the button stays visible when the user pages
        // back.
        if (position == 2) {
            checkButton.animate().alpha(1F).start()
        }
    }

    override fun onPageScrollStateChanged(state: Int) { }
}
