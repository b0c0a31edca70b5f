/*
 * Drives MainActivity's calendar page against the StubServer-backed API. Each change must land in
 * three places that stay in step: the server's upcoming list, the local PrayerReminders, and the
 * shadow AlarmManager. Dates are formatted with Spanish (Colombia) patterns, and listed and full
 * use the device zone, so the expected strings match what the screen shows.
 * openCalendarAndSchedule leads to the scheduling form for the current prayer, and pick drives the
 * last date picker that form opened.
 */
package com.elneria.app.ui

import android.app.AlarmManager
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.elneria.app.data.MinutoApi
import com.elneria.app.data.SecretStore
import com.elneria.app.launchSignedIn
import com.elneria.app.notifications.PrayerReminders
import com.elneria.app.waitForText
import java.time.*
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The calendar page of MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    // v2 rule: under v1's unconfined dispatcher a coroutine resumed on the IO thread can run a frame
    // there (CalledFromWrongThreadException).
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val zone = ZoneId.systemDefault()
    private val es = Locale("es", "CO")
    private fun format(pattern: String) = DateTimeFormatter.ofPattern(pattern, es)
    /**
     * Month names come out lowercase in this locale, and only the first letter is capitalised, so
     * "marzo" becomes "Marzo".
     */
    private fun header(m: YearMonth) = m.format(format("MMMM yyyy")).replaceFirstChar { it.titlecase(es) }
    private fun full(d: LocalDate) = d.format(format("d 'de' MMMM 'de' yyyy"))
    /**
     * The row text of a commitment on that date at 8:20 in the device zone, which is the time the
     * scheduled rows are expected to show.
     */
    private fun listed(d: LocalDate) = LocalDateTime.of(d, LocalTime.of(8, 20)).atZone(zone).format(format("EEE d MMM · h:mm a"))
    private val confirm = "✓  Confirmar agendamiento"
    private val none = emptySet<String>()
    private val cancel = "Cancelar este agendamiento"

    // By semantics action: the floating "Personalización" button can lie over a scrolled-in node.
    private fun tap(node: SemanticsMatcher) = rule.onNode(node and hasClickAction()).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    private fun tap(text: String, substring: Boolean = false) = tap(hasText(text, substring))
    private fun api() = MinutoApi(SecretStore(context))
    /**
     * A fresh MinutoApi on the same SecretStore the app signed in with. It reads the server
     * directly on the IO dispatcher, so the check covers server state rather than the screen.
     */
    private fun serverUpcoming(): Set<String> = runBlocking(Dispatchers.IO) { api().prayerCalendar(YearMonth.now(zone).toString()) }
        .getJSONArray("upcoming").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") }.toSet() }
    private fun reminderIds() = PrayerReminders.list(context).map { it.id }.toSet()
    /**
     * Counts the alarms currently registered with the shadow AlarmManager.
     */
    private fun alarms() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.size

    private fun openCalendarAndSchedule() {
        rule.launchSignedIn()
        rule.onNodeWithText("Calendario").performClick()
        rule.waitForText("Completadas")
        tap("Programar desde la oración actual")
        // Matched as a substring because the sentence goes on after the prayer's title.
        rule.waitForText("Se agendará «Llamado de muestra»", substring = true)
    }

    /** Picks a date in the last opened date picker and presses its OK button. */
    private fun pick(date: LocalDate) = (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
        // DatePickerDialog months start at zero, hence monthValue - 1.
        updateDate(date.year, date.monthValue - 1, date.dayOfMonth); getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test fun verifiedMinuteShowsInTheDaySummaryAndStatsAndEachMonthLoadsItsOwnDays() {
        rule.launchSignedIn()
        // Polls complete every 300 ms until it returns 0. With the two-second minute, the session
        // is verified after about two seconds.
        runBlocking(Dispatchers.IO) { val api = api(); val session = api.start(api.currentPrayer()!!, 1); while (api.complete(session) > 0) delay(300) }
        val day = LocalDate.now(ZoneOffset.UTC) // the stand-in server dates sessions in UTC
        rule.onNodeWithText("Calendario").performClick()
        val shown = YearMonth.now(ZoneId.of("America/Bogota"))
        rule.waitForText(header(shown))
        // The page opens on the Bogotá month while the session is dated in UTC. Near a month
        // boundary the two can differ, so the test moves forward once.
        if (YearMonth.from(day) != shown) { tap("→"); rule.waitForText(header(YearMonth.from(day))) }
        tap("${day.dayOfMonth}")
        rule.waitForText("${full(day)} · 1 oración(es) verificadas")
        // Searches the unmerged tree, where each value and its title are separate nodes and
        // hasAnySibling ties them together.
        listOf("Completadas" to "1", "Minutos" to "1", "Racha actual" to "1 días", "Mejor racha" to "1 días").forEach { (title, value) ->
            rule.onNode(hasText(value) and hasAnySibling(hasText(title)), useUnmergedTree = true).assertExists()
        }
        val next = YearMonth.from(day).plusMonths(1)
        // In the next month, the same day of month is selected and shows no verified prayer. Going
        // back, the original day must still show its one prayer.
        tap("→"); rule.waitForText(header(next)); rule.waitForText("${full(day.plusMonths(1))} · sin oración verificada")
        tap("1"); rule.waitForText("${full(next.atDay(1))} · sin oración verificada")
        tap("←"); rule.waitForText(header(YearMonth.from(day)))
        tap("${day.dayOfMonth}"); rule.waitForText("${full(day)} · 1 oración(es) verificadas")
    }

    /**
     * With a single date, the form defaults to tomorrow. Confirming must give one server
     * commitment, a local reminder with the same id and one alarm. Cancelling from the list must
     * clear all three.
     */
    @Test fun oneDayGoesThroughScheduleWithItsReminderAndCancellingRemovesItEverywhere() {
        openCalendarAndSchedule()
        val tomorrow = LocalDate.now(zone).plusDays(1)
        rule.waitForText("Fecha: ${full(tomorrow)}")
        tap(confirm)
        rule.waitForText("1 compromiso registrado en el servidor.")
        rule.waitForText(listed(tomorrow))
        assertEquals(1, serverUpcoming().size); assertEquals(serverUpcoming(), reminderIds()); assertEquals(1, alarms())
        tap(hasContentDescription(cancel))
        rule.waitForText("Cancelar compromiso")
        rule.onNodeWithText("Cancelar").performClick()
        rule.waitForText("No tienes compromisos futuros registrados.")
        assertEquals(none, serverUpcoming()); assertEquals(none, reminderIds()); assertEquals(0, alarms())
    }

    @Test fun seriesGoThroughTheBatchWithAReminderPerNewCommitmentEvenAtAnEarlierOnesTime() {
        openCalendarAndSchedule()
        tap("Toda la semana")
        rule.waitForText("7 fecha(s)")
        tap(confirm)
        rule.waitForText("7 compromisos registrados en el servidor.")
        // nextOrSame keeps today when it is a Monday, so on a Monday the week starts seven days
        // later. On a Wednesday it starts on the Monday after the coming one.
        val monday = LocalDate.now(zone).with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY)).plusWeeks(1)
        rule.waitForText(listed(monday.plusDays(6)))
        rule.onNode(hasText(listed(monday))).assertExists()
        assertEquals(7, serverUpcoming().size); assertEquals(serverUpcoming(), reminderIds())
        // Mon-Fri from tomorrow to today+14 (10 dates) shares that Monday's 8:20, at least, with the week.
        tap("Programar desde la oración actual")
        tap("Lun. a vie.")
        rule.waitForText("10 fecha(s)")
        tap(confirm)
        rule.waitForText("10 compromisos registrados en el servidor.")
        // 7 + 10 = 17 cancel buttons. waitUntil gives the list time to show every row.
        rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription(cancel)).fetchSemanticsNodes().size == 17 }
        assertEquals(17, serverUpcoming().size); assertEquals(serverUpcoming(), reminderIds()); assertEquals(17, alarms())
    }

    /**
     * A Mon–Fri range running 60 days ahead exceeds the 31-date limit. A single date set to
     * yesterday is refused, and Continua only shows "Disponible próximamente". Each of these
     * leaves confirm disabled, and the server's upcoming list stays empty.
     */
    @Test fun tooManyDatesPastStartAndContinuousAreRefusedAndNothingIsSent() {
        openCalendarAndSchedule()
        tap("Lun. a vie.")
        tap("Hasta ", substring = true); pick(LocalDate.now(zone).plusDays(60))
        rule.waitForText("Son más de 31 fechas. Acorta el período y vuelve a intentarlo.")
        rule.onNodeWithText(confirm).assertIsNotEnabled()
        tap("Un día")
        tap("Fecha: ", substring = true); pick(LocalDate.now(zone).minusDays(1))
        rule.waitForText("Selecciona una fecha de hoy en adelante.")
        rule.onNodeWithText(confirm).assertIsNotEnabled()
        tap("Continua")
        rule.waitForText("Disponible próximamente")
        rule.onNodeWithText(confirm).assertIsNotEnabled()
        assertEquals(none, serverUpcoming())
    }
}
