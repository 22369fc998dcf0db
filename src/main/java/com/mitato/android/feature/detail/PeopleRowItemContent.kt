/*
 * Draws one person chip in a horizontal lazy list. The chip is a fixed-width, clickable column
 * holding a round avatar with a circular border, the person's name and their role, centered
 * horizontally with 2dp gaps. The index must lie within items. The click handler is remembered per
 * onPerson and chip, so a new PersonClickAction is created only when either one changes.
 */
package com.mitato.android.feature.detail

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mitato.android.ui.components.RoundImage
import com.mitato.android.ui.theme.HexBorders

class PeopleRowItemContent(
    private val items: List<PersonChip>,
    private val itemWidth: Dp,
    private val onPerson: (Int) -> Unit,
    private val avatarSize: Dp,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val chip = items[index]
        Column(
            modifier = Modifier
                .width(itemWidth)
                .clickable(onClick = remember(onPerson, chip) { PersonClickAction(onPerson, chip) }),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            RoundImage(
                url = chip.person.image,
                contentDescription = chip.person.name,
                modifier = Modifier
                    .size(avatarSize)
                    .border(HexBorders.personPhoto, CircleShape),
            )
            // The name is kept to one line and ends in an ellipsis when it is too wide for
            // itemWidth.
            Text(
                text = chip.person.name,
                color = Color.White,
                fontSize = 9.8.sp,
                textAlign = TextAlign.Center,
                lineHeight = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The role uses the default overflow, so a long role is clipped at the column edge
            // with no ellipsis.
            Text(
                text = chip.role,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 8.5.sp,
                lineHeight = 9.5.sp,
                maxLines = 1,
            )
        }
    }
}
