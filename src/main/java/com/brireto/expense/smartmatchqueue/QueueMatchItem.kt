/*
 * Custom row view for one queued smart match: it inflates its own layout, shows the receipt total,
 * date, year and weekday, and loads the receipt image. Every constructor calls initialize, so the
 * lateinit child views are bound before any setter runs. loadReceipt starts a Glide request whose
 * listener splits the image into topReceipt and bottomReceipt, reading receiptY and writing
 * topBitmap and bottomBitmap; the adapter clears those bitmaps when the row is recycled.
 */
package com.brireto.expense.smartmatchqueue

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.brireto.GlideApp
import com.brireto.R
import com.brireto.ui.UnclassifiedDateBlock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class QueueMatchItem: FrameLayout {
    /**
     * Locale.ROOT keeps the year and weekday names independent of the device language.
     */
    private val yearFormat: SimpleDateFormat =
            SimpleDateFormat("yyyy", Locale.ROOT)
    private val dayOfWeekFormat: SimpleDateFormat =
            SimpleDateFormat("EEEE", Locale.ROOT)

    private val glideListener = GlideListener(this)

    /**
     * Split point in the original image's pixels; the listener scales it along with the image and
     * clamps negatives to 0.
     */
    var receiptY: Float = 0f
    private lateinit var totalText: TextView
    private lateinit var unclassifiedDateBlock: UnclassifiedDateBlock
    private lateinit var dayOfWeekText: TextView
    private lateinit var yearText: TextView
    lateinit var topReceipt: ImageView
    lateinit var bottomReceipt: ImageView
    lateinit var receiptProgress: ProgressBar
    var topBitmap: Bitmap? = null
    var bottomBitmap: Bitmap? = null

    private lateinit var infoView: View

    constructor(context: Context): super(context){
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs){
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr){
        initialize()
    }

    fun initialize(){
        // The layout is inflated with this view as its parent, so the findViewById lookups below
        // resolve inside it.
        View.inflate(context, R.layout.view_queue_item, this)
        totalText = findViewById(R.id.expenseTotal)
        unclassifiedDateBlock = findViewById(R.id.match_queue_date_block)
        topReceipt = findViewById(R.id.classify_expense_top_receipt)
        bottomReceipt = findViewById(R.id.classify_expense_bottom_receipt)
        receiptProgress = findViewById(R.id.classify_expense_image_progress)
        infoView = findViewById(R.id.classify_expense_receipt_info)
        yearText = findViewById(R.id.yearText)
        dayOfWeekText = findViewById(R.id.dayOfWeekText)
    }

    internal fun showDefaultImages(){
        topReceipt.setImageResource(R.drawable.ic_no_receipt)
        topReceipt.scaleType = ImageView.ScaleType.CENTER_INSIDE
        bottomReceipt.setImageResource(R.drawable.ic_no_receipt)
        bottomReceipt.scaleType = ImageView.ScaleType.CENTER_INSIDE
    }

    fun setTotal(totalString: String?){
        // A null total leaves the text from any earlier binding in place.
        totalString?.let{
            totalText.text = totalString
        }
    }

    fun setDate(date: Date?){
        // A null date leaves the date block, year and weekday text unchanged.
        date?.let {
            unclassifiedDateBlock.set(date)
            yearText.text = yearFormat.format(date)
            dayOfWeekText.text = dayOfWeekFormat.format(date)
        }
    }

    fun onInfoClick(listener: (View) -> Unit){
        infoView.setOnClickListener(listener)
    }

    /**
     * The old images are cleared and the spinner shown before loading, so a reused row does not
     * keep the previous receipt. A null URL cancels any pending load and shows the default images.
     * GlideListener replaces the loaded image with the split halves.
     */
    fun loadReceipt(imageUrl: String?){
        if (imageUrl == null) {
            // The request was started into topReceipt, so that is the view cleared; bottomReceipt
            // has no Glide request of its own.
            GlideApp.with(this).clear(topReceipt)
            receiptProgress.visibility = View.GONE
            showDefaultImages()
            return
        }
        imageUrl?.let {
            topReceipt.setImageBitmap(null)
            bottomReceipt.setImageBitmap(null)
            receiptProgress.visibility = View.VISIBLE

            // The listener's callbacks return true, so the drawable Glide loads is not set into
            // topReceipt; only the split halves or the default images appear.
            GlideApp.with(this)
                    .load(imageUrl)
                    .listener(glideListener)
            .into(topReceipt)
        }
    }
}
