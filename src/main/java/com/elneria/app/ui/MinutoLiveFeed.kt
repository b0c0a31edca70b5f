/*
 * Singleton holding the latest post and daily verse as Compose state, so composables reading them
 * recompose when either is replaced. Writes go only through the two accept methods.
 */
package com.elneria.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.elneria.app.data.PrayerPost

object MinutoLiveFeed {
    var post by mutableStateOf<PrayerPost?>(null); private set
    var postLoaded by mutableStateOf(false); private set
    var daily by mutableStateOf<MinutoDailyLive?>(null); private set
    /**
     * postLoaded turns true with the first accepted post and never resets.
     */
    fun acceptPost(next: PrayerPost) { post = next; postLoaded = true }
    fun acceptDaily(next: MinutoDailyLive) { daily = next }
}
