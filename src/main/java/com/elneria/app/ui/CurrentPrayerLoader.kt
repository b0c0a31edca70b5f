package com.elneria.app.ui

import androidx.compose.runtime.MutableState
import com.elneria.app.data.MinutoApi
import com.elneria.app.data.PrayerPost

/**
 * Overwrites currentPost on every call, so a failed fetch leaves null rather than keeping the
 * previously shown prayer.
 */
internal suspend fun loadCurrentPrayer(api: MinutoApi, currentPost: MutableState<PrayerPost?>) {
    val result = runCatching { api.currentPrayer() }
    // Any failure clears the current post instead of propagating.
    currentPost.value = result.getOrNull()
}
