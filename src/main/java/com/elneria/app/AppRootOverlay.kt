package com.elneria.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Background surface that hosts the notifications overlay content. */
private class AppRootOverlay(
    private val notificationsOpen: MutableState<Boolean>,
) {
    /**
     * Only notificationsOpen is passed, so the overlay body can change just whether notifications
     * are open.
     */
    @Composable
    operator fun invoke() {
        Surface(
            color = MaterialTheme.colorScheme.background,
        ) {
            AppRootOverlayBody(
                notificationsOpen = notificationsOpen,
            )
        }
    }
}
