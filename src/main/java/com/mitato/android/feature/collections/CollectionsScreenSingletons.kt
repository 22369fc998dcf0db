/*
 * Provides shared lazy-grid item content for the collections screen: a loading cell and an
 * empty-result message. Each is stored once as a lambda value, so every use passes the same
 * instance.
 */
package com.mitato.android.feature.collections

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mitato.android.ui.components.FullPageLoading

object CollectionsScreenSingletons {
    /**
     * Sizes the loading indicator to full width and a fixed 150.dp height, so it fits inside one
     * grid item.
     */
    internal val loadingItem: @Composable LazyGridItemScope.() -> Unit = {
        FullPageLoading(
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp),
        )
    }

    /**
     * Takes its colour and text style from the current MaterialTheme, so the empty message follows
     * theme changes.
     */
    internal val emptyItem: @Composable LazyGridItemScope.() -> Unit = {
        Text(
            text = "کالکشنی پیدا نشد؛ عبارت جستجو یا ژانر را تغییر بده.",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 40.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
