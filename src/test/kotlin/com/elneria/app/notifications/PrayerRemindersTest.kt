/*
 * Checks PrayerReminders against Robolectric's shadow AlarmManager and NotificationManager. create
 * stores a reminder and arms an alarm at its time. The alarm's broadcast posts a notification
 * whose intent reopens that prayer in MainActivity. The getters fetch the system services again on
 * each read, so every assertion sees the shadows' current state. fire plays the system's part in
 * delivering an alarm. Later tests cover replacement by id, cancellation, restoring after the
 * alarms are lost, and what happens without notification permission.
 */
package com.elneria.app.notifications

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.elneria.app.launchSignedIn
import com.elneria.app.waitForText
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Local prayer reminders: saved, armed as inexact alarms, fired into a notification that opens the prayer. */
@RunWith(RobolectricTestRunner::class)
class PrayerRemindersTest {
    /**
     * An empty rule, because launchSignedIn starts the activity itself, which only the first test
     * needs.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val alarmManager get() = app.getSystemService(AlarmManager::class.java)!!
    private val alarms get() = shadowOf(alarmManager)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Slug, title and excerpt are fixed, so only id, time and minutes tell the reminders apart.
     */
    private fun create(id: String, at: Instant, minutes: Int = 5) =
        PrayerReminders.create(app, "llamado-de-muestra", "Llamado de muestra", "Extracto", minutes, at, id)

    /** Delivers the alarm's broadcast as AlarmManager would, to the manifest's receiver. */
    private fun fire(alarm: ShadowAlarmManager.ScheduledAlarm) {
        alarm.operation!!.send()
        // Draining the main looper lets the receiver finish before the next assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun createdReminderIsListedArmedFiresAndItsNotificationOpensThatPrayer() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val at = Instant.now().plusSeconds(3600)
        create("c-1", at)
        // The stored reminder keeps scheduledFor as the text of Instant.toString().
        assertEquals(listOf(PrayerReminder("c-1", "llamado-de-muestra", "Llamado de muestra", "Extracto", 5, at.toString())), PrayerReminders.list(app))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(at.toEpochMilli(), alarm.triggerAtMs)
        // RTC_WAKEUP at the exact epoch millis with the heuristic window is how an inexact alarm
        // is recorded.
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm.windowLengthMs)

        fire(alarm)
        val notification = notifications.single()
        assertEquals("Llamado de muestra", notification.extras.getCharSequence("android.title").toString())
        // savedIntent is the Intent inside the notification's PendingIntent. It is handed to the
        // running activity through onNewIntent.
        val open = shadowOf(notification.contentIntent).savedIntent

        val scenario = rule.launchSignedIn()
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, open) }
        rule.waitForText("Extracto")
        rule.onNodeWithText("Llamado de muestra").assertExists()
        rule.waitForText("5 minutos")
        rule.onNodeWithText("5 minutos").assertIsSelected()
        // The chips' left edges must rise in the listed order: "5 minutos" is leftmost, then "1
        // minuto", then "10 minutos".
        val chips = listOf("5 minutos", "1 minuto", "10 minutos").map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.left }
        assertEquals(chips.sorted(), chips)
    }

    @Test fun createReplacesByIdAndCancelRemovesReminderAndAlarm() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val later = Instant.now().plusSeconds(7200)
        create("a", Instant.now().plusSeconds(3600), minutes = 1)
        create("a", later, minutes = 10)
        create("b", later.plusSeconds(60))
        // Creating "a" a second time keeps one entry, with the later time and 10 minutes.
        assertEquals(listOf("a" to 10, "b" to 5), PrayerReminders.list(app).map { it.id to it.minutes })
        // Only two alarms remain, so the replacement also dropped the first alarm of "a".
        assertEquals(listOf(later.toEpochMilli(), later.plusSeconds(60).toEpochMilli()), alarms.scheduledAlarms.map { it.triggerAtMs }.sorted())

        // The alarm is captured before cancel so it can still be fired afterwards.
        val cancelled = alarms.scheduledAlarms.first { it.triggerAtMs == later.toEpochMilli() }
        PrayerReminders.cancel(app, "a")
        assertEquals(listOf("b"), PrayerReminders.list(app).map { it.id })
        assertEquals(listOf(later.plusSeconds(60).toEpochMilli()), alarms.scheduledAlarms.map { it.triggerAtMs })
        // A stray delivery of the cancelled alarm posts nothing.
        fire(cancelled)
        assertTrue(notifications.isEmpty())
    }

    /**
     * Past and future reminders are created, then every alarm is cancelled. Two damaged entries
     * are then written straight into the preferences: one that is not JSON, and one whose
     * scheduledFor cannot be parsed. restore must arm only the future reminder, keep the past one
     * listed, and leave "bad" out of the list.
     */
    @Test fun restoreRearmsOnlyFutureRemindersKeepsPastOnesListedAndSkipsCorruptEntries() {
        val past = Instant.now().minusSeconds(600)
        val future = Instant.now().plusSeconds(600)
        create("past", past)
        create("future", future)
        // As after a reboot: no alarms left, and a damaged entry beside the good ones.
        alarms.scheduledAlarms.forEach { alarmManager.cancel(it.operation!!) }
        // commit writes synchronously, so both entries are in place before restore runs.
        app.getSharedPreferences("minuto_reminders", Context.MODE_PRIVATE).edit()
            .putString("bad", "{no json").putString("bad-time", """{"id":"bad-time","slug":"s","title":"t","minutes":1,"scheduledFor":"mañana"}""").commit()

        PrayerReminders.restore(app)
        assertEquals(listOf(future.toEpochMilli()), alarms.scheduledAlarms.map { it.triggerAtMs })
        assertTrue(PrayerReminders.list(app).map { it.id }.containsAll(listOf("past", "future")))
        assertFalse(PrayerReminders.list(app).any { it.id == "bad" })
    }

    @Test fun withoutNotificationPermissionAFiredReminderPostsNothing() {
        // Robolectric starts without POST_NOTIFICATIONS granted. The reminder is still armed as
        // one alarm, but firing it posts nothing.
        assertFalse(PrayerReminders.permitted(app))
        create("c-2", Instant.now().plusSeconds(60))
        fire(alarms.scheduledAlarms.single())
        assertTrue(notifications.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(PrayerReminders.permitted(app))
    }
}
