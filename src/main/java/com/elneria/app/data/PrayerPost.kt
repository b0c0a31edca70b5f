/*
 * Holds a prayer's slug, title, excerpt and minute durations, with image fields and body
 * defaulting to empty.
 */
package com.elneria.app.data

data class PrayerPost(
    val slug: String,
    val title: String,
    val excerpt: String,
    val durations: List<Int>,
    val imageUrl: String = "",
    val imageVersion: String = "",
    val body: String = "",
)
