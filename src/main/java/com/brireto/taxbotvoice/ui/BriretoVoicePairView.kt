package com.brireto.taxbotvoice.ui

import com.brireto.R

/**
 * Maps a battery percentage to its drawable. This is a getter, so each read builds a new list; the
 * ranges run from 0 to 100.
 */
val batteryMapping get() = listOf(
            Pair(R.drawable.battery_full, 90..100),
            Pair(R.drawable.battery_80, 75..89),
            Pair(R.drawable.battery_50, 50..74),
            Pair(R.drawable.battery_35, 35..50),
            Pair(R.drawable.battery_20, 16..34),
            Pair(R.drawable.battery_5, 5..15),
            Pair(R.drawable.battery_dead, 0..4)
        )
