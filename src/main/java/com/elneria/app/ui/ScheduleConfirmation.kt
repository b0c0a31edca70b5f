/*
 * Saves one or more times for a chosen post on the server. It then reloads the shown month's
 * calendar to find each newly created entry and passes its time and id to onConfirmed. A failure
 * after the save only changes the success message, because the commitments already exist. A
 * failure of the save itself sets scheduleError. Every path bumps refresh and clears scheduleBusy,
 * and this function never sets scheduleBusy to true.
 */
package com.elneria.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.elneria.app.data.MinutoApi
import com.elneria.app.data.PrayerPost

import java.time.Instant
import java.time.YearMonth

internal suspend fun handleScheduleConfirmation(
    dates: List<Instant>,
    api: MinutoApi,
    chosen: PrayerPost,
    minutes: Int,
    success: MutableState<String?>,
    scheduleOpen: MutableState<Boolean>,
    month: MutableState<YearMonth>,
    data: MutableState<CalendarData?>,
    onConfirmed: (PrayerPost, Int, Instant, String) -> Unit,
    refresh: MutableIntState,
    scheduleError: MutableState<String?>,
    scheduleBusy: MutableState<Boolean>
) {
    try {
        // Exactly one date uses the single call, and any other count, including an empty list,
        // goes to scheduleBatch.
        val saved = if (dates.size == 1) api.schedule(chosen, minutes, dates.single()) else api.scheduleBatch(chosen, minutes, dates)
        // The new commitments' ids: the single reply names one commitment, the batch reply one per item.
        val savedIds = (saved.optJSONArray("items")?.let { items -> List(items.length()) { items.optJSONObject(it) } } ?: listOf(saved)).mapNotNull { it?.optJSONObject("commitment")?.optString("id") }
        success.value = "${dates.size} ${if (dates.size == 1) "compromiso registrado" else "compromisos registrados"} en el servidor."
        scheduleOpen.value = false
        runCatching {
            val loaded = parseCalendar(api.prayerCalendar(month.value.toString()), month.value)
            data.value = loaded
            // Times are compared by whole minutes: epoch seconds 600 and 659 both give minute 10,
            // so seconds never prevent a match.
            dates.forEach { date ->
                // Only a new commitment matches, so an earlier one at the same minute keeps its own reminder.
                val item = loaded.upcoming.firstOrNull { it.id in savedIds && it.title == chosen.title && it.scheduledFor.epochSecond / 60 == date.epochSecond / 60 }
                // The inner runCatching means one failing callback neither skips the remaining
                // dates nor triggers the fallback message.
                if (item != null) runCatching { onConfirmed(chosen, minutes, item.scheduledFor, item.id) }
            }
        }.onFailure {
            success.value = "Compromisos guardados en el servidor. No se pudo sincronizar ahora el calendario o los avisos locales; actualiza la agenda."
        }
        refresh.intValue += 1
    } catch (e: Exception) {
        // An IllegalArgumentException's own message is shown. Any other error gets a warning to
        // check before retrying, since the server may already have saved.
        scheduleError.value = if (e is IllegalArgumentException) e.message else "No se pudo confirmar la operación. Consulta las próximas oraciones antes de repetirla para evitar duplicados."
        refresh.intValue += 1
    } finally {
        scheduleBusy.value = false
    }
}
