/*
 * Draws the inner row of a button: a small spinner while busy, otherwise a bold coloured "G", then
 * a fixed gap and the label.
 */
package com.elneria.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ButtonContent(busy: Boolean) {
    // The spinner and the "G" swap in the same slot, so the label stays in the row in both states.
    if (busy) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
        Text("G", color = Color(0xFF4285F4), fontSize = 21.sp, fontWeight = FontWeight.ExtraBold)
    }
    // The gap is added in both states, separating the indicator from the label.
    Spacer(Modifier.width(13.dp))
    Text(
        text = "Continuar con Google",
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold
    )
}
