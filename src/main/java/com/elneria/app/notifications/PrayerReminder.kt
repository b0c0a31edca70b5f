package com.elneria.app.notifications

/** A local reminder, saved under the server commitment's id; scheduledFor is an ISO instant. */
data class PrayerReminder(
    val id: String,
    val slug: String,
    val title: String,
    val excerpt: String,
    val minutes: Int,
    val scheduledFor: String,
)
