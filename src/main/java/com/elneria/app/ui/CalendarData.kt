/*
 * Bundles one month's verified days, upcoming items, completion count, minutes and streak figures.
 */
package com.elneria.app.ui

import java.time.YearMonth

internal data class CalendarData(
    val month: YearMonth,
    val verified: List<VerifiedDay>,
    val upcoming: List<ScheduledItem>,
    val completed: Int,
    val minutes: Double,
    val currentStreak: Int,
    val bestStreak: Int,
)
