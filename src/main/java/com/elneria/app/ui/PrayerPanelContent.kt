/*
 * Renders the one-day prayer scheduling step: it shows the picked date and time, lets the user
 * change it through a date dialog followed by a time dialog, and on confirm sends the commitment
 * to the server through MinutoApi. State is shared with the caller through MutableState holders.
 * whenLocal holds the picked moment, while busy and error drive the button and notices. On success
 * the code sets scheduledMessage and switches scheduleMode off to leave this view. After the
 * server call it requests a local reminder via onReminder, and a failure there only changes the
 * confirmation text.
 */
package com.elneria.app.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.elneria.app.data.MinutoApi
import com.elneria.app.data.PrayerPost
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The MutableState parameters are written here and read by whoever else holds them, so the caller
 * sees busy, error and the final message as they change.
 */
class PrayerPanelContent(
    private val authenticated: Boolean,
    private val onLogin: () -> Unit,
    private val context: Context,
    private val chosen: PrayerPost,
    private val scope: CoroutineScope,
    private val api: MinutoApi,
    private val onReminder: (PrayerPost, Int, Instant, String) -> Unit,
    private val whenLocal: MutableState<LocalDateTime>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val selectedMinutes: Int,
    private val scheduledMessage: MutableState<String?>,
    private val scheduleMode: MutableState<Boolean>,
) {
@Composable
fun ColumnScope.ScheduleMoment() {
    Text("AGENDA TU MOMENTO", color = Blue, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.3.sp)
    Text("Haz espacio para orar", style = MaterialTheme.typography.headlineSmall)
    Text("Agendamiento de un día, con registro real en el servidor.", color = Muted, style = MaterialTheme.typography.bodyMedium)

    // Signed-out users get only a notice and a login action; the picker and confirm button are not
    // shown.
    if (!authenticated) {
        ErrorNotice("Necesitas ingresar con Google para guardar tu compromiso.")
        PrimaryAction("Ingresar con Google", onLogin)
    } else {
        // The Spanish (Colombia) locale gives Spanish day and month names, and the pattern uses a
        // 12-hour clock with an AM/PM marker.
        val formatter = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy · hh:mm a", Locale("es", "CO"))

        ChoiceCard(
            whenLocal.value.format(formatter),
            "Seleccionar fecha y hora",
            { openDatePicker(context, whenLocal) },
        )

        PrimaryAction(
            "Confirmar compromiso de un minuto",
            {
                // The local pick is read in the device's current time zone to get the instant sent
                // to the server.
                val scheduledFor = whenLocal.value.atZone(ZoneId.systemDefault()).toInstant()
                // Anything less than 30 seconds ahead is rejected before any network call; for
                // example, a time 10 seconds from now fails here.
                if (scheduledFor.isBefore(Instant.now().plusSeconds(30))) {
                    error.value = "Selecciona una fecha futura."
                    return@PrimaryAction
                }
                // busy turns true only once the coroutine starts, not at the moment of the click.
                scope.launch {
                    busy.value = true
                    error.value = null
                    try {
                        val response = api.schedule(chosen, selectedMinutes, scheduledFor)
                        val commitment = response.optJSONObject("commitment")
                        val apiScheduledFor = commitment?.optString("scheduledFor")
                        // The server's scheduledFor is preferred. If it is missing, blank or not
                        // parseable by Instant.parse, the locally computed instant is used
                        // instead.
                        val effectiveScheduledFor = try {
                            if (!apiScheduledFor.isNullOrBlank()) Instant.parse(apiScheduledFor) else scheduledFor
                        } catch (parseException: Exception) {
                            scheduledFor
                        }
                        // runCatching keeps reminder errors, including a missing commitment ID,
                        // from reaching the outer catch, so a schedule already saved on the server
                        // is still reported as saved.
                        val reminderResult = runCatching {
                            // The commitment ID may come inside "commitment" or at the top level of the response.
                            val commitmentId = listOf(
                                commitment?.optString("id"),
                                commitment?.optString("commitmentId"),
                                response.optString("commitmentId"),
                                response.optString("id")
                            ).firstOrNull { !it.isNullOrBlank() }
                                ?: throw IllegalStateException("La API no devolvió el ID del compromiso")
                            onReminder(chosen, selectedMinutes, effectiveScheduledFor, commitmentId)
                        }
                        // The text shows the user's own pick from whenLocal, not
                        // effectiveScheduledFor, even when the server returned a different time.
                        val confirmation = buildString {
                            append("Tu oración quedó agendada para ")
                            append(whenLocal.value.format(formatter))
                            append(".")
                            if (reminderResult.isSuccess) {
                                append(" Se solicitó un recordatorio local (según permisos de Android).")
                            } else {
                                append(" La agenda se registró en el servidor, pero falló el recordatorio local.")
                            }
                        }
                        scheduledMessage.value = confirmation
                        // The view is left only on success; on failure it stays open with the
                        // error shown.
                        scheduleMode.value = false
                    } catch (exception: Exception) {
                        // Failures from api.schedule or from reading the response end up here;
                        // when the exception has no message, toString is used.
                        error.value = exception.message ?: exception.toString()
                    } finally {
                        // Runs on both paths, so the confirm button is enabled again after success
                        // or failure.
                        busy.value = false
                    }
                }
            },
            !busy.value && 1 in chosen.durations,
        )
    }

    // The back action is shown in both the signed-in and signed-out branches.
    TextButton(
        onClick = { scheduleMode.value = false },
        content = { Text("← Volver al panel", color = Muted) }
    )
}

/**
 * Seeds the dialogs from whenLocal. Calendar months are zero-based, hence the -1 here and the +1
 * when writing back. The time dialog opens only after a date is picked, and whenLocal changes only
 * after both picks.
 */
private fun openDatePicker(context: Context, whenLocal: MutableState<LocalDateTime>) {
    val current = Calendar.getInstance().apply {
        set(whenLocal.value.year, whenLocal.value.monthValue - 1, whenLocal.value.dayOfMonth, whenLocal.value.hour, whenLocal.value.minute)
    }
    DatePickerDialog(
        context,
        { _, year, month, day ->
            TimePickerDialog(
                context,
                { _, hour, minute ->
                    whenLocal.value = LocalDateTime.of(year, month + 1, day, hour, minute)
                },
                current.get(Calendar.HOUR_OF_DAY),
                current.get(Calendar.MINUTE),
                false,
            ).show()
        },
        current.get(Calendar.YEAR),
        current.get(Calendar.MONTH),
        current.get(Calendar.DAY_OF_MONTH),
    ).apply {
        // Setting minDate to one second before now blocks past days, but earlier times on today
        // can still be picked, which is why the confirm step checks the time again.
        datePicker.minDate = System.currentTimeMillis() - 1_000
    }.show()
}
}
