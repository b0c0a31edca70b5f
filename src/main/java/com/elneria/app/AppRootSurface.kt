package com.elneria.app

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elneria.app.data.PrayerPost

/** Full-size rounded surface that hosts the main page content. */
private class AppRootSurface(
    private val context: Context,
    private val notificationsOpen: MutableState<Boolean>,
    private val initialPost: MutableState<PrayerPost?>,
    private val initialKey: MutableIntState,
    private val page: MutableState<Page>,
) {
    /**
     * Shared state objects are handed down unchanged, so the body reads and writes the same state
     * as the rest of the root.
     */
    @Composable
    operator fun invoke() {
        // Top padding of 29dp against 8dp on the other sides leaves extra room above the rounded
        // surface.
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
