/*
 * Shows a trip's distance with its unit and the potential deduction, and lets the user edit the
 * distance inline. Each constructor inflates the same layout, binds the child views, and wires
 * three listeners. Tapping the distance label shows the input group. Tapping the input group hides
 * it again, copies the typed number into the label, and recomputes the savings from a temporary
 * Trip. The personal and isInListMode setters share the header colour, the checkmark tint and the
 * savings visibility, so the last one set decides what is shown.
 */
package com.brireto.trip

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.brireto.R
import com.brireto.realm.Trip

class TripDistanceBlock : FrameLayout {

    /**
     * Unit appended to the label when the input is confirmed. It stays "mi" until setDistance
     * supplies another unit.
     */
    private var unitString = "mi"
    private lateinit var header: FrameLayout
    private lateinit var distance: TextView
    private lateinit var edit: ImageButton
    private lateinit var savingsGroup: LinearLayout
    /**
     * Internal rather than private, so other code in the module can read or replace the savings
     * text directly.
     */
    internal lateinit var savingsText: TextView
    internal lateinit var input: EditText
    private lateinit var inputCheck: ImageView
    private lateinit var distanceInputGroup: LinearLayout

    /**
     * All three constructors run the same binding and listener setup. The lateinit views must be
     * found here before either property setter touches them.
     */
    constructor(context: Context) : super(context) {
        View.inflate(context, R.layout.trip_distance_block, this)
        header = findViewById(R.id.distanceHeader)
        distance = findViewById(R.id.distanceLabel)
        edit = findViewById(R.id.editDistanceButton)
        savingsGroup = findViewById(R.id.savingsLayout)
        savingsText = findViewById(R.id.savings)
        input = findViewById(R.id.distanceInput)
        inputCheck = findViewById(R.id.distanceInputCheckmark)
        distanceInputGroup = findViewById(R.id.distanceInputLayout)
        distanceInputGroup.setOnClickListener {
            distanceInputGroup.visibility = View.GONE
            // The label is updated before parsing, so non-numeric text still appears in the label.
            // For example, "12.5" with unit "km" gives "12.5 km".
            distance.text = (findViewById<EditText>(R.id.distanceInput).text.toString()) + " " + unitString
            //set the savings after the distance changes (with the new distance)
            val draftTrip: Trip = Trip()
            try {
                draftTrip.distance = findViewById<EditText>(R.id.distanceInput).text.toString().toDouble()
                savingsText.text = (Trip.getPotentialDeductionString(draftTrip))
            }
            catch(e: NumberFormatException) {
                //the distance input is not a number
            }
            // Hides the keyboard after confirming, using the input's window token.
            val imm = context.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(input.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
        // Returning false leaves the editor action unconsumed, so default IME handling still runs
        // after the group is hidden.
        input.setOnEditorActionListener { v, actionId, event -> distanceInputGroup.visibility = View.GONE; false }
        distance.setOnClickListener {
            distanceInputGroup.visibility = View.VISIBLE
        }
    }

    /**
     * Constructor used when the view is inflated from XML. Its setup is the same as the
     * single-argument constructor's.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        View.inflate(context, R.layout.trip_distance_block, this)
        header = findViewById(R.id.distanceHeader)
        distance = findViewById(R.id.distanceLabel)
        edit = findViewById(R.id.editDistanceButton)
        savingsGroup = findViewById(R.id.savingsLayout)
        savingsText = findViewById(R.id.savings)
        input = findViewById(R.id.distanceInput)
        inputCheck = findViewById(R.id.distanceInputCheckmark)
        distanceInputGroup = findViewById(R.id.distanceInputLayout)
        distanceInputGroup.setOnClickListener {
            distanceInputGroup.visibility = View.GONE
            distance.text = (findViewById<EditText>(R.id.distanceInput).text.toString()) + " " + unitString
            //set the savings after the distance changes (with the new distance)
            val draftTrip: Trip = Trip()
            try {
                draftTrip.distance = findViewById<EditText>(R.id.distanceInput).text.toString().toDouble()
                savingsText.text = (Trip.getPotentialDeductionString(draftTrip))
            }
            catch(e: NumberFormatException) {
                //the distance input is not a number
            }
            val imm = context.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(input.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
        input.setOnEditorActionListener { v, actionId, event -> distanceInputGroup.visibility = View.GONE; false }
        distance.setOnClickListener {
            distanceInputGroup.visibility = View.VISIBLE
        }
    }

    /**
     * Constructor that also takes a default style attribute. Its setup is the same as the other
     * two constructors'.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        View.inflate(context, R.layout.trip_distance_block, this)
        header = findViewById(R.id.distanceHeader)
        distance = findViewById(R.id.distanceLabel)
        edit = findViewById(R.id.editDistanceButton)
        savingsGroup = findViewById(R.id.savingsLayout)
        savingsText = findViewById(R.id.savings)
        input = findViewById(R.id.distanceInput)
        inputCheck = findViewById(R.id.distanceInputCheckmark)
        distanceInputGroup = findViewById(R.id.distanceInputLayout)
        distanceInputGroup.setOnClickListener {
            distanceInputGroup.visibility = View.GONE
            distance.text = (findViewById<EditText>(R.id.distanceInput).text.toString()) + " " + unitString
            //set the savings after the distance changes (with the new distance)
            val draftTrip: Trip = Trip()
            try {
                draftTrip.distance = findViewById<EditText>(R.id.distanceInput).text.toString().toDouble()
                savingsText.text = (Trip.getPotentialDeductionString(draftTrip))
            }
            catch(e: NumberFormatException) {
                //the distance input is not a number
            }
            val imm = context.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(input.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
        input.setOnEditorActionListener { v, actionId, event -> distanceInputGroup.visibility = View.GONE; false }
        distance.setOnClickListener {
            distanceInputGroup.visibility = View.VISIBLE
        }
    }

    /**
     * Backing field starts false without running the setter, so no colours are applied until a
     * value is assigned.
     */
    var personal: Boolean = false
        set(value) {
            field = value
            val color: Int = if (field) ContextCompat.getColor(context, R.color.personalColor)
            else ContextCompat.getColor(context, R.color.businessColor)
            header.setBackgroundColor(color)
            inputCheck.drawable.setTint(color)
            // Savings are hidden only for personal trips outside list mode. With personal true and
            // isInListMode false the group is GONE; if isInListMode is already true it stays
            // VISIBLE.
            savingsGroup.visibility = if (field && !isInListMode) View.GONE else View.VISIBLE
        }

    /**
     * Setting this to true forces the personal colour and shows savings, whatever personal is.
     * Setting it to false changes nothing until personal is assigned again, so the order of
     * assignment matters.
     */
    var isInListMode: Boolean = false
        set(value) {
            field = value
            val color: Int = ContextCompat.getColor(context, R.color.personalColor)
            if (field) {
                header.setBackgroundColor(color)
                inputCheck.drawable.setTint(color)
                savingsGroup.visibility = View.VISIBLE
            }
        }

    //unit should be: mi, km, etc.
    fun setDistance(distance: String, unitString: String) {
        this.unitString = unitString
        this.distance.text = distance + " " + unitString
        println("SET DISTANCE: $distance")
        input.setText(distance)
    }

    /**
     * Returns the raw text, which may be empty or non-numeric. Callers must parse and handle
     * failures themselves.
     */
    fun getDistanceInput() :String {
        return input.text.toString()
    }

    fun setSavingsText(savingsString: String) {
        savingsText.text = savingsString
    }

    /**
     * Routes through the isInListMode setter so the same colour and visibility changes apply.
     */
    fun setIsInListMode(z: Boolean) {
        isInListMode = z
    }
}
