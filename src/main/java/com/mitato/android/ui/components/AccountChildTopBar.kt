/*
 * Draws a fixed-height top bar for account sub-screens with a back button, an optional round
 * action icon, a single-line bold title and an optional faint divider after the bar.
 * AccountChildTopBar uses the mode to decide where the action and the title go. It hands the
 * action to AccountTopBarAction, which works out its fill and tint from highlighted and enabled.
 * The bar is forced left-to-right, so Start and End alignments always mean the physical left and
 * right, while the title alone is given right-to-left direction.
 */
package com.mitato.android.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AccountChildTopBar(
    title: String,
    onBack: () -> Unit,
    @DrawableRes actionIcon: Int? = null,
    actionContentDescription: String? = null,
    onAction: () -> Unit = {},
    actionEnabled: Boolean = true,
    actionHighlighted: Boolean = false,
    mode: AccountTopBarMode = AccountTopBarMode.Standard,
    showDivider: Boolean = true,
) {
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .padding(horizontal = 16.dp),
        ) {
            Row(
                modifier = Modifier.align(Alignment.CenterStart),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MitatoBackButton(onClick = onBack)
                // In Standard mode the action sits in the same row as the back button, 4dp after
                // it; with a null icon no action is drawn in either mode.
                if (mode == AccountTopBarMode.Standard && actionIcon != null) {
                    AccountTopBarAction(
                        icon = actionIcon,
                        contentDescription = actionContentDescription,
                        enabled = actionEnabled,
                        highlighted = actionHighlighted,
                        onClick = onAction,
                    )
                }
            }
            // Editor mode instead pins the action to the right edge of the box, apart from the
            // back button.
            if (mode == AccountTopBarMode.Editor && actionIcon != null) {
                AccountTopBarAction(
                    icon = actionIcon,
                    contentDescription = actionContentDescription,
                    enabled = actionEnabled,
                    highlighted = actionHighlighted,
                    onClick = onAction,
                    modifier = Modifier.align(Alignment.CenterEnd),
                )
            }
            // Only the title runs in right-to-left direction; absolutePadding is used below
            // because its left side stays physical whatever the direction.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                val titleModifier = when (mode) {
                    AccountTopBarMode.Standard -> Modifier
                        .align(Alignment.CenterEnd)
                        .absolutePadding(left = if (actionIcon == null) 46.dp else 88.dp)
                    // Equal 48dp padding on both sides keeps the title centred while leaving room
                    // for the back button on the left and the 38dp action on the right.
                    AccountTopBarMode.Editor -> Modifier
                        .align(Alignment.Center)
                        .padding(horizontal = 48.dp)
                }
                Text(
                    text = title,
                    modifier = titleModifier,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = if (mode == AccountTopBarMode.Standard) TextAlign.Right else TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        // The divider uses onSurface at 5% alpha, so it reads as a hairline.
        if (showDivider) {
            HorizontalDivider(
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.05f),
            )
        }
    }
}

@Composable
private fun AccountTopBarAction(
    @DrawableRes icon: Int,
    contentDescription: String?,
    enabled: Boolean,
    highlighted: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A highlighted action is filled with the primary colour; otherwise it stays transparent over
    // the bar.
    val background = if (highlighted) {
        MaterialTheme.colorScheme.primary
    } else {
        Color.Transparent
    }
    // The highlighted cases are checked first, so a disabled highlighted button still uses
    // onPrimary (dimmed to 42%) against its primary fill. An unhighlighted button uses onSurface
    // at 72% when enabled and 30% when disabled.
    val iconColor = when {
        highlighted && enabled -> MaterialTheme.colorScheme.onPrimary
        highlighted -> MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.42f)
        enabled -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.72f)
        else -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.30f)
    }
    // The clip comes before background so the fill is circular; the 38dp size must match the width
    // reserved in the Standard title padding.
    IconButton(
        onClick = onClick,
        modifier = modifier
            .size(38.dp)
            .clip(CircleShape)
            .background(background),
        enabled = enabled,
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = contentDescription,
            modifier = Modifier.size(17.dp),
            tint = iconColor,
        )
    }
}
