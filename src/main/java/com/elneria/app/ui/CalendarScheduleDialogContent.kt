/*
 * Builds the body of a scheduling dialog as a composable lambda that reads and writes state owned
 * by the caller: mode, start and end dates, time of day, weekdays, day interval and a local error
 * message. Buttons open the platform date and time pickers and write the picked values back into
 * that state. Chips and a slider edit the weekdays and interval for the modes that use them. The
 * candidate instants arrive already computed as a Result, which the dialog only displays and
 * forwards. Submitting passes the post, a duration of 1 and those instants to onSchedule, and the
 * busy flag disables or ignores every input while a request runs.
 */
package com.elneria.app.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.elneria.app.data.PrayerPost
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Returns the dialog content as a lambda rather than being composable itself. All state lives in
 * the caller's holders and is only read or written here, so this function keeps no state of its
 * own.
 */
internal fun calendarScheduleDialogContent(
    scheme: ColorScheme,
    post: PrayerPost?,
    busy: Boolean,
    context: Context,
    dates: Result<List<Instant>>,
    error: String?,
    modeState: MutableState<ScheduleMode>,
    startState: MutableState<LocalDate>,
    untilState: MutableState<LocalDate>,
    timeState: MutableState<LocalTime>,
    weekdayState: MutableState<Set<DayOfWeek>>,
    intervalState: MutableIntState,
    validationError: MutableState<String?>,
    onDismiss: () -> Unit,
    onSchedule: (PrayerPost, Int, List<Instant>) -> Unit,
): @Composable () -> Unit = {
    var mode by modeState
    var start by startState
    var until by untilState
    var time by timeState
    val weekdays by weekdayState
    var interval by intervalState
    var localError by validationError

    fun pickDate(current: LocalDate, onPick: (LocalDate) -> Unit) {
        // DatePickerDialog counts months from 0, so the month is lowered by one going in and
        // raised by one coming out. A March date passes 2 to the picker, and a picked month of 2
        // becomes month 3.
        DatePickerDialog(context, { _, y, m, d -> onPick(LocalDate.of(y, m + 1, d)) }, current.year, current.monthValue - 1, current.dayOfMonth).show()
    }
    fun pickTime() {
        // Passing false selects the 12-hour clock, which matches the h:mm a label. The picked hour
        // and minute replace the time, with seconds at zero.
        TimePickerDialog(context, { _, h, m -> time = LocalTime.of(h, m) }, time.hour, time.minute, false).show()
    }
    fun submit() {
        // Does nothing without a post, because onSchedule needs one.
        if (post == null) return
        // Clears any earlier message before the new attempt, so a stale error is not shown beside
        // a success.
        localError = null
        // The duration is fixed at 1, which is why the button below also requires post.durations
        // to contain 1. A failed Result stores its exception message as the local error.
        dates.onSuccess { onSchedule(post, 1, it) }.onFailure { localError = it.message }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 650.dp)
            .verticalScroll(rememberScrollState())
            .padding(17.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("AGENDA TU MOMENTO", color = scheme.primary, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.3.sp)
        Text("Programa tus oraciones", color = scheme.onBackground, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Text("Cada fecha se registra en el servidor; no es una simulación.", color = scheme.onBackground, fontSize = 12.sp)
        post?.let { Text(it.title, color = scheme.onBackground, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
            ?: Text("No hay un llamado vigente disponible. No se puede crear un compromiso.", color = scheme.error, fontSize = 12.sp)

        Text("Frecuencia", color = scheme.onBackground, fontWeight = FontWeight.Bold)
        // While busy, mode changes are dropped in the callback instead of disabling the grid.
        ScheduleChoiceGrid(mode) { if (!busy) mode = it }

        // Picking a start after the end moves the end to the same day, so until is never earlier
        // than start. For example, with until on the 5th, a start of the 9th sets both to the 9th.
        OutlinedButton(onClick = { pickDate(start) { picked -> start = picked; if (until.isBefore(picked)) until = picked } }, modifier = Modifier.fillMaxWidth(), enabled = !busy, shape = MaterialTheme.shapes.medium) { ScheduleDialogButtonLabel("Desde: ${start.format(shortDate)}") }
        OutlinedButton(onClick = ::pickTime, modifier = Modifier.fillMaxWidth(), enabled = !busy, shape = MaterialTheme.shapes.medium) { ScheduleDialogButtonLabel("Hora: ${time.format(AppTimeFormats.TIME)}") }
        // Only these three modes use an end date, so the end picker is hidden for every other
        // mode.
        if (mode == ScheduleMode.WORKWEEK || mode == ScheduleMode.WEEKDAYS || mode == ScheduleMode.INTERVAL) {
            OutlinedButton(onClick = { pickDate(until) { picked -> until = picked } }, modifier = Modifier.fillMaxWidth(), enabled = !busy, shape = MaterialTheme.shapes.medium) { ScheduleDialogButtonLabel("Terminar: ${until.format(shortDate)}") }
        }
        if (mode == ScheduleMode.WEEKDAYS) {
            Text("Días de la semana", color = scheme.onBackground, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                DayOfWeek.values().forEach { day ->
                    val selected = day in weekdays
                    // weekdays is a read-only delegate, so each toggle writes a new set to
                    // weekdayState. Tapping a selected day removes it, and tapping any other day
                    // adds it.
                    FilterChip(selected = selected, onClick = { weekdayState.value = if (selected) weekdays - day else weekdays + day }, label = { Text(weekdayLabels.getValue(day), maxLines = 1) }, modifier = Modifier.weight(1f), enabled = !busy)
                }
            }
        }
        if (mode == ScheduleMode.INTERVAL) {
            Text("Repetir cada $interval días", color = scheme.onBackground)
            // steps = 27 splits 2..30 into 29 stops, one per whole day. toInt truncates the float,
            // and coerceIn keeps the result within 2 to 30.
            Slider(value = interval.toFloat(), onValueChange = { interval = it.toInt().coerceIn(2, 30) }, valueRange = 2f..30f, steps = 27, enabled = !busy)
        }
        // Continuous mode shows a notice instead of the date count, and the submit button stays
        // disabled for it.
        if (mode == ScheduleMode.CONTINUOUS) {
            Text("La opción continua requiere programación recurrente permanente en el VPS y aún no está disponible.", color = scheme.error, fontSize = 12.sp)
        } else {
            // On success this shows the count with singular or plural wording, so 1 gives "fecha
            // seleccionada". On failure it shows the exception message, or a fallback when the
            // message is null.
            Text(
                dates.fold(
                    { "${it.size} ${if (it.size == 1) "fecha seleccionada" else "fechas seleccionadas"} (máximo 31)." },
                    { it.message ?: "Selección no válida." },
                ),
                color = if (dates.isSuccess) scheme.primary else scheme.error,
                fontSize = 12.sp,
            )
        }
        // When both are set, an error passed in by the caller takes precedence over the local one.
        if (error != null || localError != null) Text(error ?: localError.orEmpty(), color = scheme.error, fontSize = 12.sp)

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            TextButton(onClick = onDismiss, modifier = Modifier.weight(1f), enabled = !busy) { ScheduleDialogButtonLabel("Cerrar") }
            // Enabled only when every condition holds for submit to reach onSchedule.
            Button(
                onClick = ::submit,
                modifier = Modifier.weight(2f),
                enabled = !busy && post != null && post.durations.contains(1) && dates.isSuccess && mode != ScheduleMode.CONTINUOUS,
                shape = MaterialTheme.shapes.medium,
            ) {
                // While busy, the spinner replaces the label, and the button is disabled at the
                // same time.
                if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                else ScheduleDialogButtonLabel("Crear comprometidos")
            }
        }
        Text("En caso de error de red después de guardar, revisa la agenda antes de reenviar.", color = scheme.onBackground, fontSize = 10.sp, lineHeight = 14.sp)
    }
}

// The labels of this dialog: dates as "lun 3 mar 2025", times on the 12-hour clock like its picker,
// and one letter per weekday in the calendar grid's Monday-first order.
private val shortDate: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale("es", "CO"))
private object AppTimeFormats { val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("h:mm a", Locale("es", "CO")) }
/**
 * zip pairs by position with the enum's Monday-to-Sunday order, so the seven letters must keep
 * that order. All seven keys are present, so getValue in the chips always finds its label.
 */
private val weekdayLabels: Map<DayOfWeek, String> = DayOfWeek.values().zip(listOf("L", "M", "X", "J", "V", "S", "D")).toMap()
/**
 * One line with an ellipsis keeps long date and time labels from wrapping inside the buttons.
 */
@Composable private fun ScheduleDialogButtonLabel(text: String) = Text(text, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
