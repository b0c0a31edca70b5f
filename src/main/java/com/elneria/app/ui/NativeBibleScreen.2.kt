package com.elneria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elneria.app.R

// Draws one verse with its reference, text, selection mark and action buttons.
@Composable
private fun BibleVerseCard(
    verse: BibleVerse,
    favorite: Boolean,
    isDaily: Boolean = false,
    isSelected: Boolean = false,
    onClick: (() -> Unit)? = null,
    onPlay: () -> Unit,
    onFavorite: () -> Unit,
    onShare: () -> Unit
) {
    val palette = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(17.dp)
    // isDaily wins over isSelected, so a daily card never shows the selection background; the
    // cover image and gradient behind it show through the transparent column instead.
    val cardBackground = when {
        isDaily -> Color.Transparent
        isSelected -> palette.primaryContainer
        else -> palette.surfaceVariant.copy(alpha = 0.56f)
    }
    // The clip keeps the cover image and gradient inside the rounded corners, since both fill the
    // whole box via matchParentSize.
    Box(modifier = Modifier.fillMaxWidth().clip(shape)) {
        if (isDaily) {
            // The cover and overlay are drawn before the Column so they sit underneath the text;
            // matchParentSize sizes them to the Column rather than giving them their own size.
            MinutoLiveCover(modifier = Modifier.matchParentSize(), image = R.drawable.minuto_oracion_escena)
            // The dark gradient keeps the white text and icons readable over the photo.
            Box(
                modifier = Modifier.matchParentSize().background(
                    Brush.horizontalGradient(
                        colors = listOf(Color(0xE807192D), Color(0xA7082D4B))
                    )
                )
            )
        }
        // Background goes before clickable and padding, so the fill and the touch area cover the
        // padded region too.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(cardBackground)
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(horizontal = 15.dp, vertical = if (isDaily) 16.dp else 12.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    verse.reference,
                    modifier = Modifier.weight(1f),
                    color = if (isDaily) Color(0xFFC7E3FF) else palette.primary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                // The check icon is the non-colour cue for selection, announced to screen readers
                // by its description.
                if (isSelected) {
                    Icon(
                        Icons.Filled.CheckCircle,
                        "Versículo seleccionado",
                        Modifier.size(16.dp),
                        tint = palette.primary
                    )
                }
            }
            Text(
                verse.text,
                color = if (isDaily) Color.White else palette.onSurface,
                fontSize = 16.sp,
                lineHeight = 25.sp
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // White tint on the daily card matches its white text on the dark overlay; other
                // cards use the theme primary.
                val actionTint = if (isDaily) Color.White else palette.primary
                IconButton(onPlay, modifier = Modifier.size(38.dp)) {
                    Icon(
                        Icons.Filled.VolumeUp,
                        "Escuchar ${verse.reference}",
                        Modifier.size(20.dp),
                        tint = actionTint
                    )
                }
                // Icon and description both flip with favorite, so the button always names the
                // action a tap will take.
                IconButton(onFavorite, modifier = Modifier.size(38.dp)) {
                    Icon(
                        if (favorite) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder,
                        if (favorite) "Quitar de favoritos" else "Guardar favorito",
                        Modifier.size(20.dp),
                        tint = actionTint
                    )
                }
                IconButton(onShare, modifier = Modifier.size(38.dp)) {
                    Icon(
                        Icons.Filled.Share,
                        "Compartir ${verse.reference}",
                        Modifier.size(20.dp),
                        tint = actionTint
                    )
                }
                // The chevron has no click handler of its own; it only hints that tapping the card
                // opens the verse in context.
                if (onClick != null) {
                    Icon(
                        Icons.Filled.ChevronRight,
                        "Leer en contexto",
                        Modifier.size(19.dp),
                        tint = actionTint
                    )
                }
            }
        }
    }
}
