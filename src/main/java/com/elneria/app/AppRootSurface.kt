/*
 * Shows the quick prayer dialog. QuickPrayerDialog wraps the caller's state in AppRootSurface and
 * invokes it, and the surface insets and rounds the area. AppRootSurfaceBody then fills that area
 * with the header, the live prayer call and the upcoming reminders. Each prayer button goes
 * through the local start function, which writes all four shared states, so one tap both hands a
 * post to the PRAY page and closes the dialog.
 */
package com.elneria.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elneria.app.data.PrayerPost
import com.elneria.app.notifications.PrayerReminders
import com.elneria.app.notifications.isUpcoming
import com.elneria.app.ui.MinutoLiveFeed

/** Full-size rounded surface that hosts the quick prayer dialog's content. */
private class AppRootSurface(
    private val context: Context,
    private val notificationsOpen: MutableState<Boolean>,
    private val initialPost: MutableState<PrayerPost?>,
    private val initialKey: MutableIntState,
    private val page: MutableState<Page>,
) {
    @Composable
    operator fun invoke() {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 8.dp, top = 29.dp, end = 8.dp, bottom = 8.dp),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.background,
        ) {
            AppRootSurfaceBody(
                context = context,
                notificationsOpen = notificationsOpen,
                initialPost = initialPost,
                initialKey = initialKey,
                page = page,
            )
        }
    }
}

/** The quick prayer dialog's content: creates AppRootSurface over AppRoot's state and calls it. */
@Composable
internal fun QuickPrayerDialog(context: Context, open: MutableState<Boolean>, launchPost: MutableState<PrayerPost?>, launchToken: MutableIntState, currentPage: MutableState<Page>) =
    AppRootSurface(context, open, launchPost, launchToken, currentPage)()

/**
 * Quick prayer: the live call (MinutoLiveFeed) and the upcoming local reminders. Each starts its
 * prayer as the pages do (set the post, bump the key, go to PRAY) and closes the dialog; a null
 * live post lets the prayer flow load the current call itself.
 */
@Composable
internal fun AppRootSurfaceBody(context: Context, notificationsOpen: MutableState<Boolean>, initialPost: MutableState<PrayerPost?>, initialKey: MutableIntState, page: MutableState<Page>) {
    // The steps run in a fixed order: post, then key, then page, then the dialog flag. The key
    // goes up on every call, so two starts with the same post, or with two null posts, still leave
    // different initialKey values.
    fun start(post: PrayerPost?) { initialPost.value = post; initialKey.intValue++; page.value = Page.PRAY; notificationsOpen.value = false }
    val post = MinutoLiveFeed.post
    // Reminders are read from the context and filtered again on every recomposition, because
    // nothing here is remembered.
    val upcoming = PrayerReminders.list(context).filter { it.isUpcoming() }
    // Padding comes after verticalScroll, so it sits inside the scrolled content and moves with
    // it.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        AppRootOverlay(notificationsOpen)()
        Text(post?.title ?: "Llamado a oración vigente", color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.headlineSmall)
        // A blank excerpt becomes null through ifBlank, so a null post and an excerpt like "  "
        // both fall back to the default line.
        Text(post?.excerpt?.ifBlank { null } ?: "Un minuto de oración por Colombia.", color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.bodyMedium)
        // post may be null here, and start passes it on unchanged.
        Button({ start(post) }, Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium) { Text("Orar ahora") }
        // The heading appears only when at least one reminder passed the upcoming filter.
        if (upcoming.isNotEmpty()) Text("Tus recordatorios", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
        // Each reminder becomes a PrayerPost whose minute options list its own minutes first, then
        // 1, 5 and 10. distinct drops repeats and keeps the first, so minutes 5 gives [5, 1, 10]
        // and minutes 3 gives [3, 1, 5, 10].
        upcoming.forEach { reminder ->
            OutlinedButton({ start(PrayerPost(reminder.slug, reminder.title, reminder.excerpt, listOf(reminder.minutes, 1, 5, 10).distinct())) }, Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium) { Text("${reminder.title} · ${reminder.minutes} min") }
        }
    }
}
