/*
 * Lists the calendar events for a date given in the arguments and returns the user's choice to its
 * container. Construction inflates the layout, then loads events at once if calendar read access
 * is held, or asks the container for it; onRequestPermissionsResult then loads the list or
 * finishes. Each click sets an OK result whose extras depend on the chosen row, and a real event
 * is also pushed as JSON on calendarEventSubj.
 */
package com.brireto.misc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ListView
import androidx.core.content.ContextCompat
import com.brireto.R
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.ViewContainer
import com.brireto.library.CalendarEvent
import com.brireto.library.CalendarService
import com.brireto.server.API
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.Date

class CalendarEventSelectView(context: Context, container: ViewContainer, arguments: Bundle) : BaseContainedView(context, container, arguments) {

    companion object {
        /**
         * Shared by all instances; being a PublishSubject, it only reaches subscribers present
         * when an event is picked and replays nothing.
         */
        val calendarEventSubj = PublishSubject.create<String>()
        const val EXTRA_CALENDAR_EVENT_JSON = "com.brireto.CALENDAR_EVENT"
        const val EXTRA_TIME_WINDOW_IN_MINUTES = "com.brireto.TIME_WINDOW_IN_MINUTES"
        const val EXTRA_DATE_IN_MILLISECONDS = "com.brireto.DATE_IN_MILLISECONDS"
        const val EXTRA_NO_EVENT_SELECTED = "com.brireto.NO_EVENT_SELECTED"
    }

    private lateinit var mListView: ListView

    private var itemClickedListener: CalendarEventAdapter.ItemClickedListener? = null
    /**
     * A missing date argument defaults to -1, one millisecond before the epoch.
     */
    private val targetDate = Date(arguments.getLong(EXTRA_DATE_IN_MILLISECONDS, -1))
    /**
     * Sent back under the "index" extra only when a real event is chosen.
     */
    private val mReturnIndex = arguments.getInt("index", -1)

    init {
        inflate(context, R.layout.view_calendar_select, this)

        mListView = findViewById(R.id.calendar_event_list)

        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            setupList(context, targetDate)
        } else {
            // Request code 0 is never checked on return; only the READ_CALENDAR result decides.
            container.requestPermission(0, android.Manifest.permission.READ_CALENDAR)
        }

    }

    override fun onRequestPermissionsResult(code: Int, results: Map<String, Int>) {
        // A missing entry gives null, which is not PERMISSION_GRANTED, so that case finishes too.
        if (results[android.Manifest.permission.READ_CALENDAR] == PackageManager.PERMISSION_GRANTED) {
            setupList(mContext, targetDate)
        } else {
            finish()
        }
    }

    private fun setupList(context: Context, targetDate: Date) {
        // The fetch runs on a new thread, and results are delivered on the main thread, where the
        // adapter is set.
        val disposable = CalendarService.getEvents(context, targetDate)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<MutableList<CalendarEvent>> {
                    override fun accept(events: MutableList<CalendarEvent>) {
                        // Placeholder entry at index 0 stands for "no event"
                        val event = CalendarEvent()
                        event.title = resources.getString(R.string.label_no_event)
                        // This shifts real events to positions 1 and up, so the click handler
                        // treats index 0 as "no event".
                        events.add(0, event)

                        val adapter = CalendarEventAdapter(this@CalendarEventSelectView.context, android.R.layout.simple_list_item_1, events)
                        mListView.adapter = adapter
                        adapter.setItemClickListener(object : CalendarEventAdapter.ItemClickedListener {
                            override fun onItemClicked(event: CalendarEvent, index: Int) {
                                val returnIntent = Intent()
                                // Example: with two fetched events there are three rows. Row 2
                                // returns the second event, and row 0 returns only
                                // NO_EVENT_SELECTED true.
                                if (index != 0) {
                                    val json = API.getInstance().gson.toJson(event)
                                    calendarEventSubj.onNext(json)
                                    returnIntent.putExtra(EXTRA_CALENDAR_EVENT_JSON, json)
                                    returnIntent.putExtra("index", mReturnIndex)
                                    returnIntent.putExtra(EXTRA_NO_EVENT_SELECTED, false)
                                } else {
                                    returnIntent.putExtra(EXTRA_NO_EVENT_SELECTED, true)
                                }
                                setResult(Activity.RESULT_OK, returnIntent)
                                finish()
                            }
                        })
                    }
                })

        // Disposing on detach stops a pending load from reaching the list after the view leaves
        // the window.
        this.addOnAttachStateChangeListener(object : OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(p0: View) {
            }

            override fun onViewDetachedFromWindow(p0: View) {
                disposable.dispose()
            }

        })
    }

    override fun onDestroy() {
        super.onDestroy()
        itemClickedListener = null
    }
}
