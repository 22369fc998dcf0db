/*
 * Draws the season chip at one list index as a clickable surface labelled with its season number.
 * Which chip is selected comes from the shared selectedSeason state. A click reports the season
 * through onSeason and then writes it into that state, so every chip reading the state recomposes
 * with the new highlight. A selected chip uses the accent for its fill and border and a heavier
 * font.
 */
package com.mitato.android.feature.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun SeasonItemContent(
    items: List<Int>,
    accent: Color,
    selectedSeason: MutableIntState,
    onSeason: (Int) -> Unit,
    index: Int,
) {

    val season = items[index]
    // Any chip whose season equals the held value is highlighted, so duplicate season numbers
    // would all show as selected.
    val selected = selectedSeason.value == season
    val background =
        if (selected) accent else Color.White.copy(alpha = 0.08f)

    // The click sets the shared state itself after calling onSeason, so the highlight moves even
    // when the callback does not update it.
    Surface(
        onClick = {
            onSeason(season)
            selectedSeason.value = season
        },
        shape = RoundedCornerShape(11.dp),
        color = background,
        border = BorderStroke(
            width = 1.dp,
            color = if (selected) {
                accent
            } else {
                Color.White.copy(alpha = 0.14f)
            },
        ),
    ) {

        // A fixed 38dp height with 9dp vertical padding leaves 20dp for the label.
        Row(
            modifier = Modifier.height(38.dp).padding(
                horizontal = 14.dp,
                vertical = 9.dp,
            ), verticalAlignment = Alignment.CenterVertically
        ) {

            Text(
                text = "فصل $season",
                color = Color.White,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = if (selected) {
                    FontWeight.Black
                } else {
                    FontWeight.SemiBold
                },
            )
        }
    }
}
