/*
 * Draws the brand wordmark drawable, scaled to fit the bounds given by the caller's modifier.
 */
package com.mitato.android.ui.components

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.mitato.android.R

@Composable
fun MitatoWordmark(modifier: Modifier = Modifier) {
    // The white tint recolours every opaque pixel of the logo white, whatever its original
    // colours.
    Image(
        painter = painterResource(R.drawable.mitato_brand_logo),
        contentDescription = "MitaTo",
        modifier = modifier,
        contentScale = ContentScale.Fit,
        colorFilter = ColorFilter.tint(Color.White)
    )
}
