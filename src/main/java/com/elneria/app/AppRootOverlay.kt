/*
 * Puts a full-width header row, a small bold title and a close button, inside a Surface painted
 * with the theme background. The class only carries the caller's notificationsOpen state into
 * AppRootOverlayBody. The close button writes false into that state, and whoever reads the state
 * decides whether the dialog stays shown.
 */
package com.elneria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Background surface that hosts the notifications overlay content. */
internal class AppRootOverlay(
    private val notificationsOpen: MutableState<Boolean>,
) {
    /**
     * Making invoke a composable operator lets a caller build the object and draw it in one
     * expression, as AppRootOverlay(notificationsOpen)() does.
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

/** The quick prayer dialog's header: its title and the button that closes it. */
@Composable
internal fun AppRootOverlayBody(notificationsOpen: MutableState<Boolean>) {
    // SpaceBetween pushes the title and the close button to opposite edges of the full-width row.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text("ORACIÓN RÁPIDA", color = MaterialTheme.colorScheme.primary, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        // Clearing the shared flag is this button's only effect.
        IconButton({ notificationsOpen.value = false }) { Icon(Icons.Default.Close, "Cerrar") }
    }
}
