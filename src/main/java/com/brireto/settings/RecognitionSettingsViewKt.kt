/*
 * Maps option indexes to values: intervals 5 to 30 in fives, samples 1 to 5.
 */
@file:JvmName("RecognitionSettingsViewKt")

package com.brireto.settings

private val updateIntervalMap = mapOf(0 to 5, 1 to 10, 2 to 15, 3 to 20, 4 to 25, 5 to 30)
private val startSampleMap = mapOf(0 to 1, 1 to 2, 2 to 3, 3 to 4, 4 to 5)
