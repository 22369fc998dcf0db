/*
 * Shared dp spacing for detail sections and their inner content.
 */
package com.mitato.android.feature.detail

import androidx.compose.ui.unit.dp

internal object DetailLayoutTokens {
    val HorizontalPadding = 16.dp
    val SectionGap = 28.dp
    val SectionContentGap = 12.dp
}
