package com.elneria.app.notifications

import java.time.Instant

/** A local reminder, saved under the server commitment's id; scheduledFor is an ISO instant. */
data class PrayerReminder(
    val id: String,
    val slug: String,
    val title: String,
    val excerpt: String,
    val minutes: Int,
    val scheduledFor: String,
)

/** Whether the reminder is still ahead; one whose time can't be read is not. */
internal fun PrayerReminder.isUpcoming(): Boolean = runCatching { Instant.parse(scheduledFor).isAfter(Instant.now()) }.getOrDefault(false)
