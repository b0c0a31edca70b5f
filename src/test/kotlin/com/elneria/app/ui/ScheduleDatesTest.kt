/*
 * Tests generateDates and parseCalendar as plain functions, with no Android. Generated dates start
 * from s, a Monday at least a week ahead, so the rules about today and the past do not interfere.
 * Every Instant produced is turned back into the device zone and must fall at the chosen local
 * time. Refusals are matched by the message of their IllegalArgumentException. parseCalendar gets
 * one JSON document that mixes valid, out-of-month, malformed and past entries.
 */
package com.elneria.app.ui

import java.time.*
import com.elneria.app.ui.ScheduleMode.*
import java.time.DayOfWeek.*
import java.time.temporal.TemporalAdjusters
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The calendar's date rules: generateDates (device zone) and parseCalendar. */
class ScheduleDatesTest {
    /**
     * The same zone generateDates uses, so round trips keep local dates and times.
     */
    private val zone = ZoneId.systemDefault()
    private val today = LocalDate.now(zone)
    /** s: a Monday at least a week ahead. */
    private val s = today.with(TemporalAdjusters.next(MONDAY)).plusWeeks(1)
    private val t = LocalTime.of(8, 20)
    /**
     * All seven days, used to reach the 31-date cap exactly.
     */
    private val all = DayOfWeek.entries.toSet()

    /**
     * The defaults give a 21-day span from s at 8:20; the also check fails any date whose local
     * time differs from the time asked for.
     */
    private fun days(mode: ScheduleMode, start: LocalDate = s, end: LocalDate = s.plusDays(20), weekdays: Set<DayOfWeek> = emptySet(), interval: Int = 2, time: LocalTime = t) =
        generateDates(mode, start, end, time, weekdays, interval).map { it.atZone(zone).also { z -> assertEquals(time, z.toLocalTime()) }.toLocalDate() }

    private fun refused(message: String, block: () -> Unit) = assertEquals(message, assertThrows(IllegalArgumentException::class.java, block).message)

    private fun offsets(vararg d: Long) = d.map { s.plusDays(it) }

    @Test fun eachModeGivesItsDaysAtTheChosenLocalTime() {
        assertEquals(listOf(s), days(ONE))
        // From Monday s over 14 days, offsets 5, 6, 12 and 13 are the Saturdays and Sundays left
        // out.
        assertEquals(offsets(0, 1, 2, 3, 4, 7, 8, 9, 10, 11), days(WORKWEEK, end = s.plusDays(13)))
        // WEEK gives seven consecutive days even though end lies 20 days out.
        assertEquals(offsets(0, 1, 2, 3, 4, 5, 6), days(WEEK))
        val month = YearMonth.from(s).plusMonths(1)
        // MONTH from the first of next month yields every day of that month, 30 for April for
        // example.
        assertEquals((1..month.lengthOfMonth()).map { month.atDay(it) }, days(MONTH, start = month.atDay(1)))
        // Because s is a Monday, Tuesday and Saturday fall at offsets 1 and 5, then 8 and 12.
        assertEquals(offsets(1, 5, 8, 12), days(WEEKDAYS, end = s.plusDays(13), weekdays = setOf(TUESDAY, SATURDAY)))
        // Every third day through s+10 gives 0, 3, 6 and 9.
        assertEquals(offsets(0, 3, 6, 9), days(INTERVAL, end = s.plusDays(10), interval = 3))
        // The step is held to 2..30.
        assertEquals(offsets(0, 2, 4), days(INTERVAL, end = s.plusDays(5), interval = 0))
        // An interval of 99 is held to 30, so only offsets 0 and 30 fall within 40 days.
        assertEquals(offsets(0, 30), days(INTERVAL, end = s.plusDays(40), interval = 99))
    }

    @Test fun refusalsCarryTheCodesMessages() {
        refused("Selecciona una fecha de hoy en adelante.") { days(ONE, start = today.minusDays(1)) }
        refused("La repetición continua aún no está disponible en el servidor.") { days(CONTINUOUS) }
        refused("La fecha final debe ser igual o posterior a la inicial.") { days(WORKWEEK, end = s.minusDays(1)) }
        // A step of 30 up to a day short of a year gives offsets 0 through 360, which is 13 dates.
        assertEquals(13, days(INTERVAL, end = s.plusYears(1).minusDays(1), interval = 30).size)
        refused("La programación debe terminar antes de un año.") { days(INTERVAL, end = s.plusYears(1), interval = 30) }
        refused("Selecciona al menos un día de la semana.") { days(WEEKDAYS) }
        // Every day from s through s+30 inclusive is 31 dates, exactly the cap; the next line's 32
        // is refused.
        assertEquals(31, days(WEEKDAYS, end = s.plusDays(30), weekdays = all).size)
        refused("Son más de 31 fechas. Acorta el período y vuelve a intentarlo.") { days(WEEKDAYS, end = s.plusDays(31), weekdays = all) }
    }

    @Test fun datesWithin30SecondsAreDroppedAndDoNotCountTowardTheCap() {
        val soon = LocalTime.now(zone).plusSeconds(10).withNano(0)
        // A time 10 s ahead is inside the 30 s margin and is dropped, which leaves nothing for
        // ONE.
        refused("No hay fechas futuras con esa selección.") { days(ONE, start = today, time = soon) }
        // 32 days from today at midnight: today's is past, so 31 remain and the cap is not hit.
        assertEquals((1L..31L).map { today.plusDays(it) }, days(WEEKDAYS, start = today, end = today.plusDays(31), weekdays = all, time = LocalTime.MIN))
    }

    @Test fun parseCalendarKeepsTheMonthsDaysAndFutureUpcomingInOrder() {
        val month = YearMonth.of(2026, 3)
        // Builds ids in the 36-character UUID layout for n from 1 to 4, unlike the "short" id
        // below.
        val id = { n: Int -> "0000000$n-0000-4000-8000-000000000000" }
        val later = Instant.now().plusSeconds(7200); val soon = Instant.now().plusSeconds(3600)
        val root = JSONObject("""{"month":"2026-03",
            "days":[{"day":"2026-03-04","sessions":2,"seconds":120},{"day":"2026-04-01","sessions":1},{"day":"bad"},{"day":"2026-03-09","sessions":-1,"seconds":-5}],
            "upcoming":[{"id":"${id(1)}","scheduledFor":"$later"},{"id":"${id(2)}","scheduledFor":"$soon","title":"B"},
              {"id":"short","scheduledFor":"$soon"},{"id":"${id(3)}","scheduledFor":"${Instant.now().minusSeconds(60)}"},{"id":"${id(4)}","scheduledFor":"x"}],
            "stats":{"completed":3,"minutes":2.5,"currentStreak":1,"bestStreak":4}}""")
        // Kept: only the March days, with negative sessions and seconds raised to 0; the April,
        // "bad" and past-month entries are gone. Upcoming drops the short id, the past time and
        // the unparsable one, sorts by time so soon comes first, and fills a missing title with
        // "Oración programada".
        assertEquals(CalendarData(month, listOf(VerifiedDay(LocalDate.of(2026, 3, 4), 2, 120), VerifiedDay(LocalDate.of(2026, 3, 9), 0, 0)),
            listOf(ScheduledItem(id(2), soon, "B"), ScheduledItem(id(1), later, "Oración programada")), 3, 2.5, 1, 4), parseCalendar(root, month))
        // With only the month present, the lists come back empty and every stat is 0.
        assertEquals(CalendarData(month, emptyList(), emptyList(), 0, 0.0, 0, 0), parseCalendar(JSONObject("""{"month":"2026-03"}"""), month))
        // A response whose month differs from the one requested is refused.
        refused("El servidor devolvió un mes diferente del solicitado.") { parseCalendar(root, month.plusMonths(1)) }
    }
}
