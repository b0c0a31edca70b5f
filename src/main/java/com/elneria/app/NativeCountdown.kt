/*
 * Drives the web page's countdown from native code, ticking every 300 ms until the end time, then
 * asks the API to complete the session. Completion may start a new countdown, mark the prayer
 * done, or fail and show the prayer as ready again.
 */
package com.elneria.app

import com.elneria.app.data.PrayerSession
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun RedesignActivity.runNativeCountdown(endMs: Long, active: PrayerSession) {
    while (currentCoroutineContext().isActive) {
        // Rounds up, so 1,001 ms left shows 2 seconds; the result is clamped to 0–60.
        val remaining = ((endMs - System.currentTimeMillis() + 999) / 1_000L).toInt().coerceIn(0, 60)
        js("window.MinutoReplica?.setSeconds($remaining)")
        if (remaining <= 0) break
        delay(300)
    }
    try {
        // A positive result is the number of seconds still to run, so
        // another countdown is started instead of finishing the prayer.
        val extraSeconds = api.complete(active)
        if (extraSeconds > 0) {
            beginNativeCountdown(active, System.currentTimeMillis() + extraSeconds * 1_000L)
            return
        }
        session = null
        js("window.MinutoReplica?.setPrayer('done',0)")
        flushPendingLiveCall()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        inform("La finalización sigue pendiente de verificar: ${errorMessage(e)}")
        js("window.MinutoReplica?.setPrayer('ready',60)")
    }
}
