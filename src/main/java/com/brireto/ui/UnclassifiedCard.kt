/*
 * Implements a swipeable card that holds a content FrameLayout and lets the user classify an item
 * of type T by dragging it sideways or by tapping buttons. As a RecyclerView item touch listener,
 * it records where a touch starts, takes over the gesture once a move is mostly horizontal, and
 * then shifts the content with each move. Panels under the card are resized to match the current
 * shift, so they show as the content slides. A drag past 60% of the width animates the content off
 * that side and then calls the adapter: right means business and left means personal. The caller
 * must set item and businessDataManager first, because both are lateinit.
 */
package com.brireto.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.brireto.R
import com.brireto.datamanagers.BusinessDataManager
import com.brireto.ui.recyclerview.ClassifiableTouchHelperAdapter
import java.lang.ref.WeakReference
import kotlin.math.abs

class UnclassifiedCard<T : Classifiable> : FrameLayout, RecyclerView.OnItemTouchListener {
    private val tenDensityPixels: Float by lazy {
        resources.displayMetrics.density * 10
    }

    /**
     * A weak reference does not keep the adapter reachable; once it is collected, get() returns
     * null and the save and edit calls below do nothing.
     */
    private var adapterRef: WeakReference<ClassifiableTouchHelperAdapter<T>> = WeakReference(null)

    fun setTouchHelperAdapter(adapter: ClassifiableTouchHelperAdapter<T>) {
        println("SET TOUCH HELPER ADAPTER $adapter")
        this.adapterRef = WeakReference(adapter)
    }

    /**
     * Each assignment adds the new view as a child and wires the medical and charity buttons.
     * findViewById searches this card's whole hierarchy, including the inflated layout.
     */
    var cardContent: FrameLayout? = null
        set(value) {
            field = value

            cardContent?.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

            addView(cardContent)

            isFocusable = true
            isClickable = true

            findViewById<View>(R.id.swipeMedical).setOnClickListener {
                classifyAsPersonal(PersonalOptions.MEDICAL)
            }

            findViewById<View>(R.id.swipeCharity).setOnClickListener {
                classifyAsPersonal(PersonalOptions.CHARITY)
            }
        }

    /**
     * Every constructor inflates the same layout into this view and caches the personal actions
     * container, which updatePersonal and resetCard need.
     */
    constructor(context: Context) : super(context) {
        inflate(context, R.layout.unclassified_card, this)
        personalActionsContainer = findViewById(R.id.personalActionsContainer)!!
        adapterRef = WeakReference<ClassifiableTouchHelperAdapter<T>>(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.unclassified_card, this)
        personalActionsContainer = findViewById(R.id.personalActionsContainer)!!
        adapterRef = WeakReference<ClassifiableTouchHelperAdapter<T>>(null)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.unclassified_card, this)
        personalActionsContainer = findViewById(R.id.personalActionsContainer)!!
        adapterRef = WeakReference<ClassifiableTouchHelperAdapter<T>>(null)
    }

    /**
     * True while the fly-off animation runs; updateView and ACTION_UP ignore input while it is
     * set.
     */
    private var swiping = false

    /**
     * Moves the content by its full width (0 if there is no content) over 100 ms, positive for
     * business and negative for personal. Each frame resizes both panels, and the end action
     * clears swiping before classifying.
     */
    private fun animateSwipe(business: Boolean) {
        swiping = true
        var width = cardContent?.width ?: 0

        if (business) {
            val toSwipe = width.toFloat()
            cardContent?.animate()?.setUpdateListener {
                updateBusiness()
                updatePersonal()
            }?.translationX(toSwipe)?.setDuration(100)?.withEndAction {
                swiping = false
                classifyAsBusiness()
            }
        } else {
            val toSwipe = width.toFloat()*-1
            cardContent?.animate()?.setUpdateListener {
                updateBusiness()
                updatePersonal()
            }?.translationX(toSwipe)?.setDuration(100)?.withEndAction {
                swiping = false
                classifyAsPersonal(PersonalOptions.PERSONAL)
            }
        }
    }

    /**
     * Ids are resolved through businessDataManager when classifying; currentId serves the plain
     * personal choice.
     */
    var charityId: Long = 0
    var medicalId: Long = 0
    var currentId: Long = 0

    /**
     * Resets the translation and the panel widths before detaching, so the card is not left
     * shifted or open.
     */
    override fun onDetachedFromWindow() {
        resetCard()
        super.onDetachedFromWindow()
    }

    /**
     * CHARITY maps to charityId and MEDICAL to medicalId; any other option, such as PERSONAL from
     * a left swipe, uses currentId.
     */
    private fun classifyAsPersonal(option: PersonalOptions) {
        val realmObject = when (option) {
            PersonalOptions.CHARITY -> businessDataManager.getFromId(charityId)

            PersonalOptions.MEDICAL -> businessDataManager.getFromId(medicalId)

            else -> businessDataManager.getFromId(currentId)

        }

        adapterRef.get()?.saveAsPersonal(item, realmObject)
    }

    /**
     * An incomplete item is sent to requestEdit instead of being saved.
     */
    private fun classifyAsBusiness() {
        if (item.isComplete()) {
            adapterRef.get()?.saveAsBusiness(item)
        } else {
            adapterRef.get()?.requestEdit(item)
        }
    }

    override fun performClick(): Boolean {
        //Prevents execution of onClick during swipes
        return false
    }

    var disallowIntercept = false
    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        this.disallowIntercept = disallowIntercept
    }

    var eventsSampled = 0
    private var startX = 0f
    var startY = 0f

    /**
     * A down event resets the sample count and records the start point, but is never intercepted.
     * A move is intercepted only when determineScrollDirection agrees; after that, RecyclerView
     * sends the gesture to onTouchEvent.
     */
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val touchEvent = e.action
        when (touchEvent) {
            MotionEvent.ACTION_DOWN -> {
                eventsSampled = 0
                startX = e.x
                startY = e.y
                return false
            }
            MotionEvent.ACTION_MOVE -> {
                eventsSampled++

                return determineScrollDirection(e)
            }
        }

        return false
    }

    private fun determineScrollDirection(e: MotionEvent): Boolean {


        val moveX = Math.abs(startX - e.x)
        val moveY = Math.abs(startY - e.y)


        // Example: start (100,100), sixth move at (160,130); moveX 60 > moveY 30 gives true. Up to
        // the fifth move, even a purely horizontal drag is not claimed.
        return eventsSampled > 5 && (moveX > moveY)
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        handleTouches(e)
    }

    private var endTouch: MotionEvent? = null

    private fun handleTouches(event: MotionEvent): Boolean {

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.x
            }
            MotionEvent.ACTION_MOVE -> {
                updateView(event.x - startX)
            }
            MotionEvent.ACTION_UP -> {
                // A stuck card stays where it is instead of springing back; a card mid-animation
                // is left to finish.
                if (swiping || stick) return true

                //Reset
                cardContent?.animate()?.setUpdateListener {
                    updateBusiness()
                    updatePersonal()
                }?.translationX(0f)
                    ?.start()

                endTouch = event
            }
        }

        return true
    }

    lateinit var item: T

    var stick = false

    /**
     * Example, width 400: displacement -200 gives 0.5, which is leftward and inside (0.45, 0.55),
     * so stick is set and the content does not move. Displacement 260 gives 0.65, which is over
     * 0.6 and starts the business swipe. With no content, the width falls back to 1.
     */
    private fun updateView(displacement: Float) {
        if (swiping) return

        val maxWidth = cardContent?.width ?: 1

        val percentage = Math.abs(displacement) / maxWidth

        if (displacement < 0f && percentage.toDouble() > 0.45 && percentage.toDouble() < 0.55) {
            stick = true
            return
        }

        if (percentage > 0.6) {
            if (displacement < 0) {
                animateSwipe(false)
            } else {
                animateSwipe(true)
            }
            return
        }

        // Below both thresholds, stick is cleared and the content follows the finger.
        stick = false

        cardContent?.translationX = displacement

        updatePersonal()
        updateBusiness()
    }

    private lateinit var personalActionsContainer: LinearLayout

    lateinit var businessDataManager: BusinessDataManager

    /**
     * Changes the existing layout params objects in place and then invalidates both panels.
     */
    private fun resetCard() {
        cardContent?.translationX = 0f
        val personalParams = personalActionsContainer.layoutParams
        val businessParams = findViewById<ImageButton>(R.id.swipeBusiness)!!.layoutParams

        personalParams.width = 0
        businessParams.width = 0

        personalActionsContainer.invalidate()
        findViewById<ImageButton>(R.id.swipeBusiness)!!.invalidate()
    }

    /**
     * The personal panel width equals the leftward shift; for example, translationX -120 gives a
     * width of 120. It is 0 whenever the content has moved right.
     */
    private fun updatePersonal() {
        val currentTranslation: Float = cardContent?.translationX ?: 0f

        if (currentTranslation > 0) {
            val layoutParams = personalActionsContainer.layoutParams

            layoutParams.width = 0

            personalActionsContainer.layoutParams = layoutParams
            personalActionsContainer.invalidate()
        } else {
            val layoutParams = personalActionsContainer.layoutParams

            layoutParams.width = abs(currentTranslation).toInt()

            personalActionsContainer.layoutParams = layoutParams
            personalActionsContainer.invalidate()
        }
    }

    /**
     * Mirrors updatePersonal: the business button width equals the rightward shift, and it is 0
     * when the content has moved left.
     */
    private fun updateBusiness() {
        val currentTranslation: Float = cardContent?.translationX ?: 0f

        if (currentTranslation < 0) {
            val layoutParams = findViewById<ImageButton>(R.id.swipeBusiness)!!.layoutParams

            layoutParams.width = 0

            findViewById<ImageButton>(R.id.swipeBusiness)!!.layoutParams = layoutParams
            findViewById<ImageButton>(R.id.swipeBusiness)!!.invalidate()
        } else {
            val layoutParams = findViewById<ImageButton>(R.id.swipeBusiness)!!.layoutParams

            layoutParams.width = abs(currentTranslation).toInt()

            findViewById<ImageButton>(R.id.swipeBusiness)!!.layoutParams = layoutParams
            findViewById<ImageButton>(R.id.swipeBusiness)!!.invalidate()
        }
    }
}
