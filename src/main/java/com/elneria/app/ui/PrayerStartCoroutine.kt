/*
 * Starts a timed prayer session and seeds its countdown. The seconds left come from the returned
 * end time, or from the status call when it answers. Remaining, endsAtMillis and active are then
 * written, in that order.
 */
package com.elneria.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.elneria.app.data.MinutoApi
import com.elneria.app.data.PrayerPost
import com.elneria.app.data.PrayerSession

import java.time.Instant

import kotlin.math.ceil

import org.json.JSONObject

internal class PrayerStartCoroutine(
    private val api: MinutoApi,
    private val current: PrayerPost,
    private val selectedMinutes: Int,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val remaining: MutableIntState,
    private val endsAtMillis: MutableLongState,
    private val active: MutableState<PrayerSession?>,
) {

    suspend fun run() {
        // Busy is set before the call and cleared in finally, so it resets on success and failure
        // alike.
        busy.value = true
        error.value = null

        try {
            val started = api.start(current, selectedMinutes)
            val endsAt = Instant.parse(started.endsAt).toEpochMilli()
            // E.g. an end 10,500 ms away gives 11 seconds; an end already past is clamped to 0.
            val startRemaining = ceil((endsAt - System.currentTimeMillis()) / 1000.0).toInt().coerceAtLeast(0)
            // The server's remaining time is preferred; a failed status call keeps the locally computed value.
            val actual =
                (try { api.status(started) } catch (statusFailure: Exception) { null })
                    ?.optJSONObject("session")
                    ?.optInt("secondsRemaining", startRemaining)
                    ?: startRemaining

            remaining.intValue = actual
            // Rebuilt from actual on the local clock, so it matches remaining rather than the
            // server's endsAt.
            endsAtMillis.longValue = System.currentTimeMillis() + actual * 1000L
            active.value = started
        } catch (failure: Exception) {
            // Remaining, endsAtMillis and active keep their old values.
            message(error, failure)
        } finally {
            busy.value = false
        }
    }
}
