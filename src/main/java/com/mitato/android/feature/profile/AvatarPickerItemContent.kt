/*
 * Draws one cell of the avatar picker grid. Each cell is a square tile with rounded corners,
 * tinted to show whether its option is the chosen one, with a round avatar image inside and a
 * check badge when chosen. Tapping a tile writes that option's id into the shared selectedChoice
 * state. Because every tile reads that same state, a tap recomposes the grid, and every tile whose
 * id matches is highlighted. Taps do nothing while state.avatarSaving is true.
 */
package com.mitato.android.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.mitato.android.core.model.AvatarOption
import com.mitato.android.ui.components.MitatoAvatarImage

/**
 * Holds the option list, the screen state and the shared selection, so one instance can be invoked
 * for every index in the grid.
 */
class AvatarPickerItemContent(
    private val items: List<AvatarOption>,
    private val state: ProfileUiState,
    private val selectedChoice: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must be within items; an index past the end throws IndexOutOfBoundsException.
        val option = items[index]
        // Selection is compared by id only. If the stored string matches no option id, no tile is
        // highlighted.
        val selected = option.id == selectedChoice.value
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(15.dp))
                .background(
                    if (selected) {
                        // A selected tile gets a faint primary wash at 10% alpha. An unselected
                        // tile gets surfaceVariant at 24% alpha.
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.10f)
                    } else {
                        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.24f)
                    },
                )
                .clickable(enabled = !state.avatarSaving) { selectedChoice.value = option.id }
                .padding(10.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Fills the area left inside the 10 dp padding and is clipped to a circle, so the
            // avatar image shows as round.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                MitatoAvatarImage(
                    url = option.url,
                    contentDescription = "آواتار",
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // The badge is declared after the image in the same Box, so it is drawn on top of the
            // avatar, at its top-start corner.
            if (selected) {
                Surface(
                    modifier = Modifier.align(Alignment.TopStart).size(22.dp),
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.primary,
                ) {
                    // Centres the 14 dp check icon inside the 22 dp badge circle.
                    Box(contentAlignment = Alignment.Center) {
                        Icon(
                            Icons.Outlined.Check,
                            contentDescription = null,
                            tint = Color.Black,
                            modifier = Modifier.size(14.dp),
                        )
                    }
                }
            }
        }
    }
}
