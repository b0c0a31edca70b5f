/*
 * Shows the reminders that isUpcoming accepts, sorted by scheduledFor, as a scrollable column of
 * tappable cards, and tapping one hands that reminder to onOpen. The header and footer texts
 * always render, and a verse takes the list's place when nothing is upcoming.
 */
package com.elneria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elneria.app.notifications.PrayerReminder
import com.elneria.app.notifications.isUpcoming
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun RemindersScreen(reminders: List<PrayerReminder>, onOpen: (PrayerReminder) -> Unit) {
    // Only future reminders with a parseable timestamp are listed
    val upcoming = reminders
        .filter { it.isUpcoming() }
        .sortedBy { it.scheduledFor }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp), Arrangement.spacedBy(16.dp)) {
        Eyebrow("Oraciones programadas")
        Text("Tus recordatorios", style = MaterialTheme.typography.headlineMedium)
        Subtle("Cuando llegue el momento, toca el aviso para consultar el llamado vigente. Los recordatorios antiguos se conservan.")
        if (upcoming.isEmpty()) Verse("Regálale hoy un minuto de oración a Colombia.", "Unidos en oración")
        // The Spanish (Colombia) locale supplies the month names and the AM/PM marker, and the
        // pattern drops leading zeros on day and hour and uses a 12-hour clock.
        val formatter = DateTimeFormatter.ofPattern("d MMM yyyy · h:mm a", Locale("es", "CO"))
        // Each timestamp is parsed as an ISO-8601 instant and shown in the device's default time
        // zone, so the same reminder reads differently after a zone change.
        upcoming.forEach { reminder ->
            val date = Instant.parse(reminder.scheduledFor).atZone(ZoneId.systemDefault()).format(formatter)
            ChoiceCard(reminder.title, "$date · ${reminder.minutes} min", { onOpen(reminder) })
        }
        Subtle("Los recordatorios se programan localmente. Android puede retrasar avisos para ahorrar batería o si falta permiso de notificaciones.")
    }
}
