/*
 * Draws a filled close icon in the given scheme's error color, with a Spanish content description
 * that accessibility services read aloud.
 */
package com.elneria.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun CancelIcon(scheme: ColorScheme) {
    // The tint comes from the passed scheme rather than the ambient content color.
    Icon(
        Icons.Filled.Close,
        contentDescription = "Cancelar este agendamiento",
        tint = scheme.error,
    )
}
