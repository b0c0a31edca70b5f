/*
 * Shows a month-by-month prayer calendar. It loads each month's data from the API, draws a
 * Monday-first day grid with a dot on verified days, and lists statistics and upcoming scheduled
 * prayers, each of which can be cancelled. It also offers a scheduling dialog that turns a date
 * pattern into concrete instants. A LaunchedEffect keyed on the month and a refresh counter drives
 * loading, and parseCalendar validates the JSON into CalendarData. Several states are kept both as
 * holder objects and as delegated vars, so that CancelScheduleButton and
 * handleScheduleConfirmation can write them. generateDates builds and checks the scheduled
 * instants before they reach the API through onSchedule.
 */
package com.elneria.app.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.elneria.app.data.MinutoApi
import com.elneria.app.data.PrayerPost
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The zone used for "today" on this screen: the initial month, the initial selected day and the
 * highlighted current day in the grid.
 */
private val bogota: ZoneId = ZoneId.of("America/Bogota")
// Schedules are generated and shown in the device's own time zone
private val scheduleZone: ZoneId = ZoneId.systemDefault()
/**
 * The Spanish (Colombia) locale used by every date and time formatter below, so month and weekday
 * names come out in Spanish.
 */
private val colombian = Locale("es","CO")
private val dateTimeFormat = DateTimeFormatter.ofPattern("EEE d MMM · h:mm a", colombian)
private val fullDateFormat = DateTimeFormatter.ofPattern("d 'de' MMMM 'de' yyyy", colombian)

@Composable
fun NativeCalendarScreen(
    api: MinutoApi,
    onOpenPrayer: () -> Unit,
    onConfirmedLocal: (PrayerPost, Int, Instant, String) -> Unit,
    onCancelledLocal: (String) -> Unit
) {
    val colors = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    // Each state here is kept both as a holder object and as a delegated var. The holder can then
    // be passed to helpers outside this composable, which write it, while local code reads and
    // writes through the var.
    val monthState = remember { mutableStateOf(YearMonth.now(bogota)) }; var month by monthState
    val refreshState = remember { mutableIntStateOf(0) }; var refresh by refreshState
    val dataState = remember { mutableStateOf<CalendarData?>(null) }; var data by dataState
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var selected by remember { mutableStateOf(LocalDate.now(bogota)) }
    val showScheduleState = remember { mutableStateOf(false) }; var showSchedule by showScheduleState
    var currentToSchedule by remember { mutableStateOf<PrayerPost?>(null) }
    val scheduleBusyState = remember { mutableStateOf(false) }; var scheduleBusy by scheduleBusyState
    val scheduleErrorState = remember { mutableStateOf<String?>(null) }; var scheduleError by scheduleErrorState
    val scheduleNoticeState = remember { mutableStateOf<String?>(null) }; var scheduleNotice by scheduleNoticeState
    val cancelItemState = remember { mutableStateOf<ScheduledItem?>(null) }; var cancelItem by cancelItemState
    val cancelBusyState = remember { mutableStateOf(false) }; var cancelBusy by cancelBusyState
    val cancelErrorState = remember { mutableStateOf<String?>(null) }; var cancelError by cancelErrorState

    // Reruns whenever month changes or refresh is incremented, and the previous run is cancelled.
    // Bumping refresh is therefore the way to force a reload of the same month.
    LaunchedEffect(month, refresh) {
        loading = true; error = null
        // YearMonth.toString yields the ISO year-month form, which is sent to the API and also
        // checked against the response inside parseCalendar.
        try { data = parseCalendar(api.prayerCalendar(month.toString()), month) }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { data = null; error = if (e is IllegalArgumentException) e.message else "No pudimos actualizar el calendario. Revisa la conexión y vuelve a intentar." }
        finally { if (isActive) loading = false }
    }
    // Loads the prayer that can be scheduled once on entry. Any failure becomes null, which keeps
    // the dialog's confirm button disabled.
    LaunchedEffect(Unit) { currentToSchedule = runCatching { api.currentPrayer() }.getOrNull() }

    // The cancel confirmation exists only while cancelItem is non-null. Dismissal is ignored while
    // cancelBusy is set, so the dialog cannot vanish during a request.
    cancelItem?.let { item ->
        AlertDialog(
            onDismissRequest = { if (!cancelBusy) { cancelItem = null; cancelError = null } },
            title = { Text("Cancelar compromiso") },
            text = { Column(verticalArrangement = Arrangement.spacedBy(9.dp)) { Text("¿Cancelar la oración del ${item.scheduledFor.atZone(scheduleZone).format(dateTimeFormat)}?"); Text("Se cancelará en el servidor y dejará de figurar entre tus próximas oraciones."); cancelError?.let { Text(it, color = colors.error) } } },
            confirmButton = {
                CancelScheduleButton(scope, api, item, onCancelledLocal, cancelBusyState, cancelErrorState, cancelItemState, refreshState)
            },
            dismissButton = { TextButton(enabled = !cancelBusy, onClick = { cancelItem = null; cancelError = null }) { Text("Mantener") } }
        )
    }

    if (showSchedule) {
        // The schedule dialog is shown while showSchedule is true. Closing is refused while a
        // scheduling request is in flight.
        CalendarScheduleDialog(
            busy = scheduleBusy,
            error = scheduleError,
            currentToSchedule = currentToSchedule,
            onClose = { if (!scheduleBusy) { showSchedule = false; scheduleError = null } },
            onSchedule = { post, minutes, dates ->
                if (scheduleBusy) return@CalendarScheduleDialog
                scheduleBusy = true; scheduleError = null
                scope.launch {
                    // Only the instants and ids the server lists are passed to onConfirmedLocal, not
                    // the ones generated here.
                    handleScheduleConfirmation(dates, api, post, minutes, scheduleNoticeState, showScheduleState, monthState, dataState, onConfirmedLocal, refreshState, scheduleErrorState, scheduleBusyState)
                }
            }
        )
    }

    Column(Modifier.fillMaxSize().background(colors.background).verticalScroll(rememberScrollState()).padding(horizontal = 17.dp, vertical = 18.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        Text("TU CAMINO", color = colors.primary, fontSize = 11.sp, letterSpacing = 1.7.sp, fontWeight = FontWeight.Bold)
        Text("Calendario de oración", color = colors.onBackground, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.ExtraBold)
        Text("Tu constancia, tus compromisos y cada minuto verificado.", color = colors.onBackground, fontSize = 13.sp)

        // The selected day moves with the month, so the summary never names a day of another month
        // (with this month's data, which would call a verified day unverified).
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp)) {
            // minusMonths clamps the day of month when needed. A selected day 31 moves to day 30
            // of a 30-day month, so selected stays inside the displayed month.
            FilledTonalButton(onClick = { month = month.minusMonths(1); selected = selected.minusMonths(1) }, shape = MaterialTheme.shapes.medium) { Text("←") }
            // Spanish month names are lowercase, so only the first character is title-cased:
            // "marzo" becomes "Marzo".
            Text(month.format(DateTimeFormatter.ofPattern("MMMM yyyy", colombian)).replaceFirstChar { it.titlecase(colombian) }, Modifier.weight(1f).align(Alignment.CenterVertically), textAlign = TextAlign.Center, fontWeight = FontWeight.Bold, color = colors.onBackground)
            FilledTonalButton(onClick = { month = month.plusMonths(1); selected = selected.plusMonths(1) }, shape = MaterialTheme.shapes.medium) { Text("→") }
        }

        Surface(shape = MaterialTheme.shapes.large, color = colors.surface, border = BorderStroke(1.dp, colors.outline.copy(alpha = .50f))) {
            Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The header starts on Monday, matching the DayOfWeek.value offset computed below.
                Row(Modifier.fillMaxWidth()) { listOf("L","M","X","J","V","S","D").forEach { Text(it, Modifier.weight(1f), textAlign = TextAlign.Center, color = colors.onSurfaceVariant, fontSize = 10.sp, fontWeight = FontWeight.Bold) } }
                // DayOfWeek.value runs from 1 (Monday) to 7 (Sunday), so a month starting on
                // Wednesday gets 2 blank cells and one starting on Sunday gets 6.
                val leading = month.atDay(1).dayOfWeek.value - 1
                val days = (1..month.lengthOfMonth()).map { month.atDay(it) }
                // Rounds the cells up to whole weeks. With 6 leading blanks and 31 days, (6 + 31 +
                // 6) / 7 = 6 rows of 42 cells. With no blanks and 28 days, it gives 4 rows.
                val total = ((leading + days.size + 6) / 7) * 7
                repeat(total / 7) { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        repeat(7) { col ->
                            val dayIndex = row * 7 + col - leading
                            // Leading blanks give a negative index and trailing cells an index
                            // past the end. getOrNull turns both into null, which draws an empty,
                            // unclickable cell.
                            val day = days.getOrNull(dayIndex)
                            // The selected colour wins over the today colour when both apply to
                            // the same cell.
                            Box(Modifier.weight(1f).aspectRatio(.82f).clip(MaterialTheme.shapes.small).background(if (day == selected) colors.primary else if (day == LocalDate.now(bogota)) colors.primaryContainer else Color.Transparent).clickable(enabled = day != null) { if (day != null) selected = day }.padding(vertical = 5.dp), contentAlignment = Alignment.TopCenter) {
                                // The verification dot appears when any parsed verified entry
                                // falls on this day. While data is null, no cell shows a dot.
                                if (day != null) Column(horizontalAlignment = Alignment.CenterHorizontally) { Text("${day.dayOfMonth}", color = if (day == selected) colors.onPrimary else colors.onSurface, fontSize = 11.sp, fontWeight = if (day == selected) FontWeight.Bold else FontWeight.Medium); if ((data?.verified?.any { it.date == day } == true)) Box(Modifier.size(4.dp).clip(RoundedCornerShape(99.dp)).background(if (day == selected) colors.onPrimary else colors.primary)) }
                            }
                        }
                    }
                }
            }
        }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // error?.let returns a non-null Unit when an error exists, so the day summary after ?:
        // appears only when there is no error. Retry bumps refresh to rerun the loading effect.
        error?.let { Text(it, color = colors.error); OutlinedButton(onClick = { refresh++ }, shape = MaterialTheme.shapes.medium) { Text("Reintentar") } }
            ?: Text(data?.verified?.firstOrNull { it.date == selected }?.let { "${selected.format(fullDateFormat)} · ${it.sessions} oración(es) verificadas" } ?: "${selected.format(fullDateFormat)} · sin oración verificada", color = colors.onBackground, fontSize = 12.sp)

        data?.let { stats ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) { CalendarStat("Completadas", stats.completed.toString(), Modifier.weight(1f)); CalendarStat("Minutos", stats.minutes.toInt().toString(), Modifier.weight(1f)) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) { CalendarStat("Racha actual", "${stats.currentStreak} días", Modifier.weight(1f)); CalendarStat("Mejor racha", "${stats.bestStreak} días", Modifier.weight(1f)) }
        }

        // Opening the dialog clears any earlier scheduling error and re-fetches the current prayer
        // in the background. Until that fetch returns, the previous value, possibly null, stays in
        // place.
        Button(onClick = { scheduleError = null; showSchedule = true; scope.launch { currentToSchedule = runCatching { api.currentPrayer() }.getOrNull() } }, Modifier.fillMaxWidth().heightIn(min = 52.dp), enabled = !loading, shape = MaterialTheme.shapes.medium) { Icon(Icons.Default.Add, contentDescription = null); Spacer(Modifier.width(8.dp)); Text("Programar desde la oración actual") }
        // Nothing in this screen assigns scheduleNotice directly. Its holder is handed to
        // handleScheduleConfirmation, and once set, the notice stays for the screen's lifetime.
        scheduleNotice?.let {
            Text(it, color = colors.primary, fontSize = 13.sp)
            Text("Los avisos Android pueden retrasarse o requerir permiso de notificaciones.", color = colors.onBackground, fontSize = 11.sp)
        }

        Text("PRÓXIMAS ORACIONES", color = colors.primary, fontSize = 11.sp, letterSpacing = 1.3.sp, fontWeight = FontWeight.ExtraBold)
        // parseCalendar has already kept only future items, sorted by time. Tapping an item's
        // cancel icon opens the dialog above by setting cancelItem.
        val items = data?.upcoming.orEmpty()
        if (items.isEmpty()) Text("No tienes compromisos futuros registrados.", color = colors.onBackground, fontSize = 13.sp)
        items.forEach { item -> Surface(shape = MaterialTheme.shapes.medium, color = colors.surface, border = BorderStroke(1.dp, colors.outline.copy(alpha = .40f))) { Row(Modifier.fillMaxWidth().padding(11.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) { Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) { Text(item.title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = colors.onSurface, maxLines = 2, overflow = TextOverflow.Ellipsis); Text(item.scheduledFor.atZone(scheduleZone).format(dateTimeFormat), color = colors.onSurfaceVariant, fontSize = 12.sp) }; IconButton(onClick = { cancelItem = item; cancelError = null }) { CancelIcon(colors) } } } }

        // The close button hands control back through onOpenPrayer.
        OutlinedButton(onClick = onOpenPrayer, Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium) { Text("Cerrar") }
        Text("Solo se contabilizan sesiones de 60 segundos completadas y confirmadas por el servidor. La agenda no suma oraciones.", color = colors.onBackground, fontSize = 11.sp, lineHeight = 17.sp)
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Collects a scheduling pattern (mode, range, weekdays, interval, time) and previews the dates
 * that generateDates would produce. Confirming passes the current prayer, a one-minute duration
 * and those instants to onSchedule. Mode-specific controls may overwrite start and end during
 * composition, so the preview always reflects the chosen mode.
 */
@Composable
private fun CalendarScheduleDialog(busy: Boolean, error: String?, currentToSchedule: PrayerPost?, onClose: () -> Unit, onSchedule: (PrayerPost, Int, List<Instant>) -> Unit) {
    val colors = MaterialTheme.colorScheme
    val context = LocalContext.current
    var mode by remember { mutableStateOf(ScheduleMode.ONE) }
    // Defaults to a range from tomorrow to fourteen days ahead in the device zone.
    var start by remember { mutableStateOf(LocalDate.now(scheduleZone).plusDays(1)) }
    var end by remember { mutableStateOf(LocalDate.now(scheduleZone).plusDays(14)) }
    var time by remember { mutableStateOf(LocalTime.of(8, 20)) }
    var weekdays by remember { mutableStateOf(setOf(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY, DayOfWeek.FRIDAY)) }
    var interval by remember { mutableIntStateOf(2) }
    var validationError by remember { mutableStateOf<String?>(null) }
    // Recomputed only when one of these keys changes. runCatching keeps a validation exception as
    // a failed Result, so its message can be shown in the preview instead of crashing composition.
    val generated = remember(start, end, time, mode, weekdays, interval) { runCatching { generateDates(mode, start, end, time, weekdays, interval) } }
    val dates = generated.getOrNull()
    // The platform picker uses zero-based months, hence the +1 and -1. minDate sits one day
    // (86,400,000 ms) before now; a start earlier than today is still rejected by generateDates.
    fun datePicker(initial: LocalDate, onChange: (LocalDate) -> Unit) = DatePickerDialog(context, { _, y, m, d -> onChange(LocalDate.of(y, m + 1, d)) }, initial.year, initial.monthValue - 1, initial.dayOfMonth).apply { datePicker.minDate = System.currentTimeMillis() - 86_400_000L }.show()
    Dialog(onDismissRequest = { if (!busy) onClose() }) {
        Surface(shape = MaterialTheme.shapes.large, color = colors.background) {
            Column(Modifier.fillMaxWidth().padding(18.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Text("Programar esta oración", color = colors.onSurface, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text(currentToSchedule?.title?.let { "Se agendará «$it». Las sesiones se crearán en el servidor, pero no contarán como oración hasta completar 60 segundos." } ?: "La oración que programes debe estar publicada y vigente.", color = colors.onSurfaceVariant, fontSize = 12.sp)
                ScheduleChoiceGrid(mode = mode, onPick = { mode = it })
                val base = LocalDate.now(scheduleZone)
                when (mode) {
                    ScheduleMode.ONE -> OutlinedButton(onClick = { datePicker(start) { start = it } }, Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium) { Text("Fecha: ${start.format(fullDateFormat)}") }
                    // The default is the Monday of the week after the current or coming Monday.
                    // Any picked day snaps back to its Monday, so picking a Thursday yields the
                    // Monday three days earlier. start and end are rewritten on every composition
                    // in this mode. The remembered weekStart lives only inside this branch and
                    // resets after switching modes away and back.
                    ScheduleMode.WEEK -> { var weekStart by remember { mutableStateOf(base.with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY)).plusWeeks(1)) }; OutlinedButton(onClick = { datePicker(weekStart) { weekStart += java.time.Period.between(weekStart, it); if (weekStart.dayOfWeek != DayOfWeek.MONDAY) weekStart = weekStart.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)) } }, Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium) { Text("Cualquier día del lunes a domingo: ${weekStart.format(fullDateFormat)}") }; start = weekStart; end = weekStart.plusDays(6) }
                    // Any picked day selects its whole calendar month: start becomes day 1 and end
                    // the month's last day.
                    ScheduleMode.MONTH -> { var anyDay by remember { mutableStateOf(base.plusDays(1)) }; OutlinedButton(onClick = { datePicker(anyDay) { anyDay = it } }, Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium) { Text("Cualquier día del mes de ${YearMonth.from(anyDay).format(DateTimeFormatter.ofPattern("MMMM yyyy", colombian))}") }; start = anyDay.withDayOfMonth(1); end = YearMonth.from(anyDay).atEndOfMonth() }
                    ScheduleMode.WEEKDAYS -> {
                        // Each weekday button toggles membership in weekdays. Emptying the set
                        // makes generateDates fail with its own message.
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) { DayOfWeek.values().forEach { day -> val selected = day in weekdays; OutlinedButton(onClick = { weekdays = if (selected) weekdays - day else weekdays + day }, Modifier.weight(1f), shape = MaterialTheme.shapes.medium, colors = ButtonDefaults.outlinedButtonColors(containerColor = if (selected) colors.primary else Color.Transparent, contentColor = if (selected) colors.onPrimary else colors.onBackground), contentPadding = PaddingValues(horizontal = 0.dp, vertical = 10.dp)) { Text(day.getDisplayName(TextStyle.SHORT, colombian).replaceFirstChar { it.uppercase() }, fontSize = 12.sp, fontWeight = FontWeight.Bold) } } }
                    }
                    ScheduleMode.INTERVAL -> {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text("Repetir cada", color = colors.onSurface, fontWeight = FontWeight.SemiBold)
                            // The decrement and increment keep interval within 2 to 30, the same
                            // bounds generateDates applies.
                            OutlinedIconButton(onClick = { interval = (interval - 1).coerceAtLeast(2) }, shape = MaterialTheme.shapes.medium) { Text("–") }
                            Text("${interval.coerceIn(2,30)} días", Modifier.width(76.dp), textAlign = TextAlign.Center, color = colors.onSurface, fontWeight = FontWeight.Bold)
                            OutlinedIconButton(onClick = { interval = (interval + 1).coerceAtMost(30) }, shape = MaterialTheme.shapes.medium) { Text("+") }
                        }
                        Text("La primera fecha será ${start.format(fullDateFormat)} desde hoy hasta ${end.format(fullDateFormat)}.", color = colors.onSurfaceVariant, fontSize = 12.sp)
                    }
                    ScheduleMode.CONTINUOUS -> {}
                    ScheduleMode.WORKWEEK -> {}
                }
                // Only WEEKDAYS, INTERVAL and WORKWEEK reach these range pickers. ONE, WEEK and
                // MONTH derive the range from their own controls, and CONTINUOUS cannot be
                // scheduled.
                if (mode != ScheduleMode.ONE && mode != ScheduleMode.CONTINUOUS && mode != ScheduleMode.WEEK && mode != ScheduleMode.MONTH) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Moving start past end drags end along to the same day. The end picker
                        // does not adjust start, so an earlier end is left for generateDates to
                        // reject.
                        OutlinedButton(onClick = { datePicker(start) { start = it; if (end < start) end = start } }, Modifier.weight(1f), shape = MaterialTheme.shapes.medium) { Text("Desde ${start.format(DateTimeFormatter.ofPattern("d MMM", colombian))}") }
                        OutlinedButton(onClick = { datePicker(end) { end = it } }, Modifier.weight(1f), shape = MaterialTheme.shapes.medium) { Text("Hasta ${end.format(DateTimeFormatter.ofPattern("d MMM", colombian))}") }
                    }
                }
                // The picker opens in 24-hour mode, while the label shows the 12-hour format with
                // AM/PM.
                OutlinedButton(onClick = { TimePickerDialog(context, { _, h, m -> time = LocalTime.of(h, m) }, time.hour, time.minute, true).show() }, Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium) { Text("Hora: ${time.format(DateTimeFormatter.ofPattern("h:mm a", colombian))}") }
                val preview = dates ?: emptyList()
                // The count is shown in the error colour when generation failed, and the failure's
                // message replaces the first and last dates below.
                Surface(shape = MaterialTheme.shapes.medium, color = colors.surfaceVariant, border = BorderStroke(1.dp, colors.outline.copy(alpha = .35f))) { Column(Modifier.padding(11.dp)) { Text(if (mode == ScheduleMode.CONTINUOUS) "Disponible próximamente" else "${preview.size} fecha(s)", color = if (generated.isSuccess) colors.primary else colors.error, fontWeight = FontWeight.ExtraBold); Text(when {
                    mode == ScheduleMode.CONTINUOUS -> "La versión web no programa repetición indefinida automática todavía. No se simulará un horario inexistente."
                    preview.isEmpty() -> generated.exceptionOrNull()?.message ?: "No hay fechas futuras con esta selección."
                    else -> "Primera: ${preview.first().atZone(scheduleZone).format(dateTimeFormat)}\nÚltima: ${preview.last().atZone(scheduleZone).format(dateTimeFormat)}" }, color = colors.onSurfaceVariant, fontSize = 12.sp) } }
                (validationError ?: error)?.let { Text(it, color = colors.error, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                // The duration sent is always 1 minute. The button stays disabled until a current
                // prayer has loaded and at least one date was generated.
                Button(enabled = !busy && currentToSchedule != null && dates?.isNotEmpty() == true, onClick = { validationError = null; currentToSchedule?.let { onSchedule(it, 1, dates.orEmpty()) } }, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp), shape = MaterialTheme.shapes.medium) { if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = colors.onPrimary, strokeWidth = 2.dp) else Text("✓  Confirmar agendamiento") }
                OutlinedButton(enabled = !busy, onClick = onClose, modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium) { Text("Cancelar") }
            }
        }
    }
}

/**
 * Lays the schedule modes out two per row. The selected mode is filled. A final row with a single
 * mode gets a weighted Spacer, so its button keeps half the width like the others.
 */
@Composable internal fun ScheduleChoiceGrid(mode: ScheduleMode, onPick: (ScheduleMode) -> Unit) {
    val colors = MaterialTheme.colorScheme
    ScheduleMode.values().toList().chunked(2).forEach { items -> Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) { items.forEach { item -> OutlinedButton(onClick = { onPick(item) }, Modifier.weight(1f), shape = MaterialTheme.shapes.medium, colors = ButtonDefaults.outlinedButtonColors(containerColor = if (item == mode) colors.primary else Color.Transparent, contentColor = if (item == mode) colors.onPrimary else colors.onBackground), border = BorderStroke(1.dp, if (item == mode) colors.primary else colors.outline), contentPadding = PaddingValues(horizontal = 3.dp, vertical = 7.dp)) { Text(item.title, fontSize = 11.sp, textAlign = TextAlign.Center) } }; repeat(2 - items.size) { Spacer(Modifier.weight(1f)) } } }
}

/**
 * Validates the pattern, then walks each day from start to finish and converts the included days
 * at the given time in the device zone into Instants. Each rule violation throws
 * IllegalArgumentException with a user-facing message, which the dialog shows through runCatching.
 */
internal fun generateDates(mode: ScheduleMode, start: LocalDate, end: LocalDate, time: LocalTime, weekdays: Set<DayOfWeek>, interval: Int): List<Instant> {
    if (start.isBefore(LocalDate.now(scheduleZone))) throw IllegalArgumentException("Selecciona una fecha de hoy en adelante.")
    if (mode == ScheduleMode.CONTINUOUS) throw IllegalArgumentException("La repetición continua aún no está disponible en el servidor.")
    // ONE, WEEK and MONTH ignore end. WEEK ends six days after start, and MONTH ends on the last
    // day of start's month.
    val finish = when (mode) { ScheduleMode.ONE -> start; ScheduleMode.WEEK -> start.plusDays(6); ScheduleMode.MONTH -> start.withDayOfMonth(start.lengthOfMonth()); else -> end }
    if (finish.isBefore(start)) throw IllegalArgumentException("La fecha final debe ser igual o posterior a la inicial.")
    // The finish must fall strictly before the same day one year later, so a range ending exactly
    // one year after start is rejected.
    if (!finish.isBefore(start.plusYears(1))) throw IllegalArgumentException("La programación debe terminar antes de un año.")
    if (mode == ScheduleMode.WEEKDAYS && weekdays.isEmpty()) throw IllegalArgumentException("Selecciona al menos un día de la semana.")
    val dates = mutableListOf<Instant>(); var cursor = start
    while (!cursor.isAfter(finish)) {
        // WORKWEEK keeps Monday to Friday (values 1 to 5). INTERVAL counts whole days from start.
        // With interval 3 it keeps day offsets 0, 3, 6 and so on, and an out-of-range interval is
        // clamped to 2..30 first.
        val include = when (mode) { ScheduleMode.ONE, ScheduleMode.WEEK, ScheduleMode.MONTH -> true; ScheduleMode.WORKWEEK -> cursor.dayOfWeek.value <= 5; ScheduleMode.WEEKDAYS -> cursor.dayOfWeek in weekdays; ScheduleMode.INTERVAL -> ((cursor.toEpochDay() - start.toEpochDay()) % interval.coerceIn(2,30) == 0L); ScheduleMode.CONTINUOUS -> false }
        if (include) {
            // atZone resolves a local time that falls in a daylight-saving gap by moving it
            // forward, and picks the earlier offset in an overlap.
            val instant = LocalDateTime.of(cursor, time).atZone(scheduleZone).toInstant()
            // Slots less than 30 seconds in the future are skipped silently. A same-day time that
            // has already passed therefore produces no entry, rather than an error.
            if (instant.isAfter(Instant.now().plusSeconds(30))) dates += instant
            // The check runs right after each addition, so the 32nd kept date throws. A 31-date
            // schedule is still allowed.
            if (dates.size > 31) throw IllegalArgumentException("Son más de 31 fechas. Acorta el período y vuelve a intentarlo.")
        }
        cursor = cursor.plusDays(1)
    }
    if (dates.isEmpty()) throw IllegalArgumentException("No hay fechas futuras con esa selección.")
    return dates.sorted()
}

/**
 * A stat tile with a small label above a large value, sized by the modifier the caller passes,
 * usually a row weight.
 */
@Composable private fun CalendarStat(title: String, value: String, modifier: Modifier) { val colors = MaterialTheme.colorScheme; Surface(modifier = modifier, shape = MaterialTheme.shapes.medium, color = colors.surface, border = BorderStroke(1.dp, colors.outline.copy(alpha = .30f))) { Column(Modifier.padding(13.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) { Text(title, color = colors.onSurfaceVariant, fontSize = 11.sp); Text(value, color = colors.onSurface, fontSize = 20.sp, fontWeight = FontWeight.Bold) } } }

/**
 * Turns the calendar JSON into CalendarData and enforces that it describes the requested month.
 * Malformed entries are skipped one by one instead of failing the whole response, and missing
 * arrays or stats fall back to empty or zero.
 */
internal fun parseCalendar(root: JSONObject, expected: YearMonth): CalendarData {
    // A missing month field becomes an empty string, which YearMonth.parse rejects with
    // DateTimeParseException. Only a well-formed but different month produces the
    // IllegalArgumentException shown verbatim on screen.
    val month = YearMonth.parse(root.optString("month")); if (month != expected) throw IllegalArgumentException("El servidor devolvió un mes diferente del solicitado.")
    val daysArray = root.optJSONArray("days") ?: JSONArray()
    // Entries that are not objects, or have no parsable ISO day, are skipped, and so are days
    // outside the month. Negative session and second counts are raised to 0.
    val days = buildList { for (i in 0 until daysArray.length()) { val item = daysArray.optJSONObject(i) ?: continue; val day = runCatching { LocalDate.parse(item.optString("day")) }.getOrNull() ?: continue; if (YearMonth.from(day) == month) add(VerifiedDay(day, item.optInt("sessions", 0).coerceAtLeast(0), item.optInt("seconds", 0).coerceAtLeast(0))) } }
    val upcomingArray = root.optJSONArray("upcoming") ?: JSONArray()
    // An id must be exactly 36 characters of hex digits or hyphens. Entries with an unparsable
    // timestamp, or one that is not after the current instant, are dropped. The result is ordered
    // by scheduled time, and a missing title gets a default label.
    val upcoming = buildList { for (i in 0 until upcomingArray.length()) { val item = upcomingArray.optJSONObject(i) ?: continue; val id = item.optString("id"); if ("[0-9a-fA-F-]{36}".toRegex().matches(id)) { val scheduledFor = runCatching { Instant.parse(item.optString("scheduledFor")) }.getOrNull() ?: continue; if (scheduledFor.isAfter(Instant.now())) add(ScheduledItem(id, scheduledFor, item.optString("title", "Oración programada"))) } } }.sortedBy { it.scheduledFor }
    val stats = root.optJSONObject("stats") ?: JSONObject()
    // Each missing statistic defaults to zero, so the stat tiles show 0 rather than failing.
    return CalendarData(month, days, upcoming, stats.optInt("completed", 0), stats.optDouble("minutes", 0.0), stats.optInt("currentStreak", 0), stats.optInt("bestStreak", 0))
}
