/*
 * Supplies ViewPager pages as full-screen images from an array of drawable ids, except position 3,
 * which is an empty View. Each page's key object is an Int equal to the page view's id.
 * isViewFromObject matches views against that key, and destroyItem uses it to find the view to
 * remove. The page count is the array size.
 */
package com.brireto.expense

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.brireto.R
import com.brireto.library.BriretoCrashLogger
import timber.log.Timber

class SmartMatchPagerAdapter(val imageResources: IntArray) : PagerAdapter() {

    override fun isViewFromObject(view: View, item: Any): Boolean {
        // The item is the Int key returned by instantiateItem, so a view belongs to a page when
        // its id equals that key.
        return view.id == item as Int
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // At position 3 the page is a blank View with id 1 and key 1. The resource at index 3 is
        // never displayed.
        return if(position == 3) {
            // The fourth page is an empty placeholder view
            val view = View(container.context)
            view.id = 1
            container.addView(view)
            return 1
        } else {
            val mImageView = LayoutInflater.from(container.context).inflate(R.layout.image_full_screen, container, false) as ImageView
            mImageView.setImageResource(imageResources[position])
            // The resource id doubles as the view id and page key, which lets destroyItem find the
            // view with findViewById.
            mImageView.id = imageResources[position]
            container.addView(mImageView)
            mImageView.id
        }
    }

    override fun finishUpdate(container: ViewGroup) {
        // A NullPointerException thrown by the base finishUpdate is sent to the crash logger and
        // Timber instead of propagating.
        try {
            super.finishUpdate(container)
        } catch (e: NullPointerException) {
            BriretoCrashLogger.logException(e)
            Timber.e(e)
        }
    }

    override fun getCount(): Int {
        return imageResources.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(container.findViewById(`object` as Int))
    }
}
