package com.elneria.app

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.VolunteerActivism
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elneria.app.ui.MinutoUserPreferences
import com.elneria.app.ui.Night

/** The six pages in bar order, with their labels and icons. */
private val pageTabs = listOf(
    Triple(Page.HOME, "Inicio", Icons.Default.Home),
    Triple(Page.BIBLE, "Biblia", Icons.AutoMirrored.Filled.MenuBook),
    Triple(Page.PRAY, "Orar", Icons.Default.VolunteerActivism),
    Triple(Page.CALENDAR, "Calendario", Icons.Default.CalendarMonth),
    Triple(Page.REMINDERS, "Avisos", Icons.Default.Notifications),
    Triple(Page.ACCOUNT, "Cuenta", Icons.Default.AccountCircle),
)

/** App name and mark; the bell opens the quick prayer dialog. */
@Composable
fun AppTopBar(onOpen: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 15.dp, end = 6.dp, top = 6.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(R.mipmap.ic_launcher), null, Modifier.size(34.dp))
        Column(Modifier.weight(1f).padding(start = 9.dp)) {
            Text("Colombia en un Minuto", color = MaterialTheme.colorScheme.onBackground, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
            Text("UNIDOS EN ORACIÓN", color = MaterialTheme.colorScheme.primary, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.3.sp)
        }
        IconButton(onOpen) { Icon(Icons.Default.NotificationsActive, "Oración rápida", tint = MaterialTheme.colorScheme.onBackground) }
    }
}

/**
 * One item per page. The bar takes the colour AppRoot gives the system bars for these
 * preferences, so it joins the navigation bar below it.
 */
@Composable
fun AppBottomBar(context: Context, page: Page, preferences: MinutoUserPreferences, onPageChange: (Page) -> Unit) {
    NavigationBar(containerColor = if (preferences.dark(context)) Night else Color.White) {
        pageTabs.forEach { (item, label, icon) ->
            NavigationBarItem(
                selected = page == item,
                onClick = { onPageChange(item) },
                icon = { Icon(icon, null) },
                label = { Text(label, fontSize = 10.sp, maxLines = 1) },
            )
        }
    }
}

/** Opens the preferences; hidden during the prayer so nothing covers the session. */
@Composable
fun AppFloatingButton(page: Page, onPreferences: () -> Unit) {
    if (page != Page.PRAY) FloatingActionButton(onPreferences, containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary) { Icon(Icons.Default.Tune, "Personalización") }
}
