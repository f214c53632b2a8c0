/*
 * Settings screen for automatic trips: one switch turns the trip service on or off, a second turns
 * the weekly schedule on or off, and below them sits one row per weekday with a checkbox and start
 * and end times. Init loads the stored schedule list, builds a Subview row for each entry and
 * gives every row a callback that saves the whole list, so any row edit is stored at once. Both
 * switch listeners write their flag and then call updateVisibility, which hides the schedule
 * controls whenever the switch above them is off.
 */
package com.brireto.settings

import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.brireto.R
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.ViewContainer
import com.brireto.model.AutoTripDaySchedule
import com.brireto.trip.service.AutoTripService

import java.text.DateFormat
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Locale

class AutoTripSettingsView(context: Context, container: ViewContainer, arguments: Bundle) : BaseContainedView(context, container, arguments) {
    /**
     * Every day row built in init, kept in the same order as the loaded schedule list.
     */
    val otherEntries = ArrayList<Subview>()

    private lateinit var enabledSwitch: CompoundButton
    private lateinit var scheduledSwitch: CompoundButton
    private lateinit var itemsLayout: LinearLayout

    init {
        inflate(context, R.layout.view_auto_trip_settings, this)

        itemsLayout = findViewById<LinearLayout>(R.id.vertical_layout)
        enabledSwitch = findViewById<CompoundButton>(R.id.enabled_switch)
        scheduledSwitch = findViewById<CompoundButton>(R.id.scheduled_switch)

        setupCheckListeners()
        setupClickListeners()

        // The rows change elements of this list in place, so saving this same list in the callback
        // stores every row's current values.
        val settings = AutoTripDaySchedule.load(context)
        settings.forEachIndexed { i, value ->
            // DateFormatSymbols weekdays are 1-based
            val subview = Subview(context, i + 1, value, {
                AutoTripDaySchedule.save(context, settings)
            })
            otherEntries.add(subview)
            itemsLayout.addView(subview, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        // The check listeners are already attached, so these assignments fire them when the stored
        // value differs from the switch's current state, writing the same flag back; the
        // updateVisibility call below covers the case where nothing fired.
        enabledSwitch.isChecked = AutoTripService.isEnabled(context)
        scheduledSwitch.isChecked = AutoTripDaySchedule.isEnabled(context)
        updateVisibility()
    }

    private fun setupClickListeners() {
        // The back control's id comes from another module's R class; tapping it calls finish.
        findViewById<View>(com.beltemex.butterfly.maps.R.id.back).setOnClickListener { finish() }
    }

    private fun setupCheckListeners() {
        val enabledCooldownListener = CompoundButton.OnCheckedChangeListener { view, checked ->
            AutoTripService.setEnabled(context, checked)
            updateVisibility()
        }
        enabledSwitch.setOnCheckedChangeListener(enabledCooldownListener)

        val scheduledCooldownListener = CompoundButton.OnCheckedChangeListener { view, checked ->
            AutoTripDaySchedule.setEnabled(context, checked)
            updateVisibility()
        }
        scheduledSwitch.setOnCheckedChangeListener(scheduledCooldownListener)
    }

    /**
     * Example: enabled on and scheduled off shows the scheduled switch but hides the day rows;
     * enabled off hides both, whatever the scheduled switch holds.
     */
    fun updateVisibility() {
        if (enabledSwitch.isChecked) {
            scheduledSwitch.visibility = View.VISIBLE
            itemsLayout.visibility = if (scheduledSwitch.isChecked) View.VISIBLE else View.GONE
        } else {
            scheduledSwitch.visibility = View.GONE
            itemsLayout.visibility = View.GONE
        }
    }

    /**
     * One weekday row: it changes its value object in place and calls onModify after each change,
     * with times kept as milliseconds since midnight.
     */
    class Subview(context: Context, day: Int, var value: AutoTripDaySchedule, val onModify: () -> Unit) : FrameLayout(context) {
        private lateinit var enabledCheckbox: CompoundButton

        private lateinit var startTime: TextView

        private lateinit var endTime: TextView


        init {
            inflate(context, R.layout.row_schedule, this)
            enabledCheckbox = findViewById<CompoundButton>(R.id.enabled_checkbox)
            startTime = findViewById<TextView>(R.id.start_time)
            endTime = findViewById<TextView>(R.id.end_time)

            findViewById<View>(R.id.start_time).setOnClickListener {
                onStartTimeClick()
            }
            findViewById<View>(R.id.end_time).setOnClickListener {
                onEndTimeClick()
            }

            enabledCheckbox.setOnCheckedChangeListener { view, checked -> onCheckChanged(checked) }
            enabledCheckbox.text = DateFormatSymbols(Locale.getDefault()).weekdays[day]
            // The checkbox listener is attached first, so when value.enabled is true this call
            // fires onCheckChanged and runs onModify, saving the list during construction.
            update()
        }

        // Today's midnight plus the given offset
        fun msToTodayCalendar(millisecondsInDay: Int): Calendar {
            // Example: 30,600,000 ms added to midnight gives 08:30 today; callers use only the
            // hour and minute.
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            calendar.add(Calendar.MILLISECOND, millisecondsInDay)
            return calendar
        }

        fun update() {
            enabledCheckbox.isChecked = value.enabled
            // SHORT follows the default locale, so the same value may show as 8:30 AM or 08:30.
            val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
            startTime.text = timeFormat.format(msToTodayCalendar(value.startTime).time)
            endTime.text = timeFormat.format(msToTodayCalendar(value.endTime).time)
        }

        fun onCheckChanged(checked: Boolean) {
            // Writes into the shared schedule element before onModify saves the list.
            value.enabled = checked
            onModify()
        }

        private fun onStartTimeClick() {
            // The picker opens at the stored time, and the chosen time converts back to
            // milliseconds: 8:30 gives (8 * 60 + 30) * 60 * 1000 = 30,600,000.
            msToTodayCalendar(value.startTime).let { calendar ->
                TimePickerDialog(context, R.style.BriretoTheme_Dialog, { picker, hour, minute ->
                    value.startTime = (hour * 60 + minute) * 60 * 1000
                    // Labels are refreshed from value before the list is saved.
                    update()
                    onModify()
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).apply {
                    // The title embeds the weekday name taken from the checkbox label.
                    setTitle(resources.getString(R.string.x_start_time, enabledCheckbox.text.toString()))
                    show()
                }
            }
        }


        private fun onEndTimeClick() {
            // Same flow as onStartTimeClick, but reading and writing endTime under the end-time
            // title.
            msToTodayCalendar(value.endTime).let { calendar ->
                TimePickerDialog(context, R.style.BriretoTheme_Dialog, { picker, hour, minute ->
                    value.endTime = (hour * 60 + minute) * 60 * 1000
                    update()
                    onModify()
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).apply {
                    setTitle(resources.getString(R.string.x_end_time, enabledCheckbox.text.toString()))
                    show()
                }
            }
        }
    }
}
