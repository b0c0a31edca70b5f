package com.elneria.app.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

/**
 * Cover photo behind the live cards: the picture is cropped to fill the given size, and is
 * decorative, so screen readers skip it.
 */
@Composable
fun MinutoLiveCover(modifier: Modifier = Modifier, @DrawableRes image: Int) {
    Image(painterResource(image), null, modifier, contentScale = ContentScale.Crop)
}
