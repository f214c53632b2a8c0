/*
 * Schedules timed callbacks against a view. A Builder collects Events whose times are millisecond
 * offsets, and start sorts them into a timeline. The timeline runs every event already due, then
 * reposts itself on the view's animation frames until the list is empty. Nested builders run side
 * by side or one after another, and skip drains what is left through each event's skip action.
 */
package com.brireto.login.tutorial2

import android.os.SystemClock
import android.view.View

class AnimationTimeline private constructor(
    val view: View,
    val operations: MutableList<Event>
) {

    /**
     * Ordering is by time, but equality and hash use a per-instance id from the shared counter, so
     * events with equal fields stay distinct; copy() also draws a fresh id.
     */
    data class Event(val time: Long, val action: () -> Unit, val skip: () -> Unit) :
        Comparable<Event> {

        val id = count++

        override fun compareTo(other: Event): Int {
            return time.compareTo(other.time)
        }

        override fun equals(other: Any?): Boolean {
            return other is Event && other.id == id
        }

        override fun hashCode(): Int {
            return id
        }
    }

    companion object {
        var count = 0
    }

    var start: Long = SystemClock.uptimeMillis()

    class Builder(val parallel: Boolean = false) {

        // One step: run fires at offset 0 and the builder's length becomes frameCount, which a
        // parent uses to place what follows.
        constructor(frameCount: Long, run: () -> Unit, finalize: () -> Unit) : this() {
            operations.add(Event(0, run, finalize))
            waitFor(frameCount)
        }

        val operations = ArrayList<Event>(1)
        var totalDuration: Long = 0

        fun concurrent(action: Builder.() -> Unit) {
            val builder = Builder(true)
            builder.action()
            append(builder)
        }

        fun append(action: Builder.() -> Unit) {
            val builder = Builder(false)
            builder.action()
            append(builder)
        }

        @Suppress("MemberVisibilityCanBePrivate")
        fun append(builder: Builder) {
            if (parallel) {
                operations.addAll(builder.operations)
            } else {
                operations.addAll(builder.operations.map {
                    it.copy(
                        time = it.time + totalDuration
                    )
                })
            }
            waitFor(builder.totalDuration)
        }

        fun waitFor(duration: Long) {
            if (parallel) {
                totalDuration = maxOf(totalDuration, duration)
            } else {
                totalDuration += duration
            }
        }

        @Deprecated("")
        fun forDuration(duration: Long, action: Long.() -> Unit) {
            operations.add(Event(totalDuration, { duration.action() }, {}))
            waitFor(duration)
        }

        // Pulls the total back so the next appended step starts duration earlier, overlapping the
        // previous one.
        fun nextEarlyBy(duration: Long) {
            totalDuration -= duration
        }

        @Deprecated("")
        fun then(action: () -> Unit) {
            operations.add(Event(totalDuration, action, {}))
        }

        fun event(event: Event) {
            operations.add(event)
        }



        fun start(view: View): AnimationTimeline {

            val list = operations.sortedBy { it.time }.toMutableList()

            val timeline = AnimationTimeline(view, list)
            timeline.start()

            return timeline
        }
    }

    fun start() {

        start = SystemClock.uptimeMillis()
        next()
    }

    private fun next() {

        if (operations.isEmpty()) {
            return
        }

        // Events due strictly before the elapsed time run in order, and the emptiness check guards
        // first(). The remaining head sets the delay of the next post.
        val now = SystemClock.uptimeMillis() - start

        var event = operations.first()

        while (event.time < now) {
            operations.removeAt(0)
            event.action.invoke()

            if (operations.isEmpty()) {
                return
            }

            event = operations.first()
        }

        view.postOnAnimationDelayed({ next() }, event.time - now)
    }

    /**
     * Runs the skip action of each unfired event in time order; fired events are already removed,
     * and a pending post then finds the list empty.
     */
    fun skip() {
        while (operations.isNotEmpty()) {
            val event = operations.first()
            operations.removeAt(0)
            event.skip.invoke()
        }
    }
}

/**
 * Builds the timeline now, so its first steps (hiding views) apply before the view shows, and
 * starts it once the view is attached. A tap on the view with the given id, or on this view,
 * skips to the end.
 */
fun View.onTimeline(id: Int = View.NO_ID, build: AnimationTimeline.Builder.() -> Unit) {
    val builder = AnimationTimeline.Builder().apply(build)
    post {
        val timeline = builder.start(this)
        (if (id == View.NO_ID) this else findViewById<View>(id)).setOnClickListener { timeline.skip() }
    }
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}
