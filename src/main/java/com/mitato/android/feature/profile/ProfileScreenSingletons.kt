/*
 * Holds composable lambdas as fields of an object, so each field is built once and every read
 * returns the same lambda instance. The three loading footers all call MoreLoadingIndicator and
 * differ only in receiver scope: one is for grid items, two are for list items. The password
 * header and the retry label are fixed text with styling. None of them read or share state, so
 * they can be used in any order.
 */
package com.mitato.android.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the profile screen.
internal object ProfileScreenSingletons {
    // Loading footer for the paged grid.
    val favoritesLoadingMoreItem: @Composable LazyGridItemScope.() -> Unit = {
        MoreLoadingIndicator()
    }

    // Loading footers for the paged lists.
    val progressLoadingMoreItem: @Composable LazyItemScope.() -> Unit = {
        MoreLoadingIndicator()
    }

    /**
     * This field has the same body as the progress footer but is a separate instance, so the
     * history list gets its own footer lambda.
     */
    val historyLoadingMoreItem: @Composable LazyItemScope.() -> Unit = {
        MoreLoadingIndicator()
    }

    // Header of the password section.
    val passwordHeaderItem: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // This is the section title, in a heavier 12sp weight and the onSurface colour. It is
            // right-aligned across the full width, and the Column's 7dp spacing separates it from
            // the description below.
            Text(
                text = "\u0631\u0645\u0632 \u0639\u0628\u0648\u0631",
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 12.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Right,
            )
            // This is the description, smaller at 9.2sp and in the dimmer onSurfaceVariant colour.
            // It uses a fixed 16sp line height to space its wrapped lines.
            Text(
                text = "\u0628\u0639\u062f \u0627\u0632 \u062a\u063a\u06cc\u06cc\u0631 \u0631\u0645\u0632\u060c \u0628\u0631\u0627\u06cc \u0627\u0645\u0646\u06cc\u062a \u0647\u0645\u0647 \u0646\u0634\u0633\u062a\u200c\u0647\u0627\u06cc \u0647\u06a9\u0633 \u062f\u0627\u0646\u0644\u0648\u062f \u0628\u0633\u062a\u0647 \u0645\u06cc\u200c\u0634\u0648\u0646\u062f \u0648 \u0628\u0627\u06cc\u062f \u062f\u0648\u0628\u0627\u0631\u0647 \u0648\u0627\u0631\u062f \u0634\u0648\u06cc.",
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 9.2.sp,
                textAlign = TextAlign.Right,
                lineHeight = 16.sp,
            )
        }
    }

    // Label of the retry button.
    val retryLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u062a\u0644\u0627\u0634 \u062f\u0648\u0628\u0627\u0631\u0647",
            fontSize = 10.sp,
        )
    }
}
