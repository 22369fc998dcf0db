package com.mitato.android.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The app's spinner in the brand yellow. The stroke follows the size, so an 18dp loader in a text
 * field stays as light as a 48dp full-page one looks heavy.
 */
@Composable
fun MitaToLoader(modifier: Modifier = Modifier, size: Dp = 34.dp) {
    CircularProgressIndicator(
        modifier = modifier.size(size),
        color = MaterialTheme.colorScheme.primary,
        strokeWidth = size / 12,
    )
}
