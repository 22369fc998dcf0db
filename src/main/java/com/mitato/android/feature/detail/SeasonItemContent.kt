/*
 * Renders one season chip of a lazy list as a clickable rounded surface for the season number at
 * the given index. The chip uses the primary color when it equals selectedSeason, and passes that
 * selected flag on to SeasonChipContent.
 */
package com.mitato.android.feature.detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SeasonItemContent(
    private val items: List<Int>,
    private val selectedSeason: Int,
    private val onSeason: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val season = items[index]
        val selected = season == selectedSeason
        // Keyed on both the callback and the season, so recomposition reuses the same click lambda
        // until either one changes.
        val onClick = remember(onSeason, season) { { onSeason(season) } }
        Surface(
            modifier = Modifier.clickable(onClick = onClick),
            shape = RoundedCornerShape(10.dp),
            color = if (selected) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.surfaceVariant
            },
            content = { SeasonChipContent(season, selected) },
        )
    }
}
