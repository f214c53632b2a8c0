/*
 * Shows a dialog with a date picker preset to a given date, passes each date change straight to a
 * listener, and closes on the done button. Callers create it through getInstance. That method
 * stores the start date in the calendar and sets the listener before any view exists, so
 * onCreateView can seed the picker with both.
 */
package com.brireto.reports

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import com.brireto.R
import java.util.Calendar
import java.util.Date

class DatePickerDialogFragment : DialogFragment() {

    lateinit var datePicker: DatePicker
    val calendar: Calendar = Calendar.getInstance()
    private var dateListener: DatePicker.OnDateChangedListener? = null

    private fun setInitalDate(initialDate: Date) {
        calendar.time = initialDate
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_date_picker, container, false)
        datePicker = view.findViewById(R.id.date_picker)
        // Calendar.MONTH is zero-based, which is what DatePicker.init expects, so January is
        // passed as 0.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), dateListener)
        view.findViewById<View>(R.id.button_done).setOnClickListener {
            dismiss()
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the caller's listener once the view is gone. A view created again after this is
        // initialised with a null listener and reports no changes.
        dateListener = null
    }

    companion object {

        fun getInstance(listener: DatePicker.OnDateChangedListener, initialDate: Date): DatePickerDialogFragment {
            val newInstance = DatePickerDialogFragment()
            newInstance.setInitalDate(initialDate)
            newInstance.dateListener = listener
            return newInstance
        }
    }
}
