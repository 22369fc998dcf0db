/*
 * Holds one lazy grid loading cell as an object field, created once, so every use receives the
 * same lambda instance.
 */
package com.mitato.android.feature.browse

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mitato.android.ui.components.FullPageLoading

internal object BrowseScreenSingletons {
  internal val loadingItem: @Composable LazyGridItemScope.() -> Unit = {
    FullPageLoading(Modifier.padding(all = 20.dp))
  }
}
