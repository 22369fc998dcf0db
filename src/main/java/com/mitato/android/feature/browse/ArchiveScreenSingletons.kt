/*
 * Holds fixed composable lambdas for lazy grid cells and one row label; as object fields, each is
 * created once, so every use receives the same lambda instance.
 */
package com.mitato.android.feature.browse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mitato.android.ui.components.FullPageLoading

internal object ArchiveScreenSingletons {
  /**
   * The LazyGridItemScope receiver means it runs only as a lazy grid item's content.
   */
  internal val emptyListItem: @Composable LazyGridItemScope.() -> Unit = {
    Text(text = "موردی در این فهرست وجود ندارد.", modifier = Modifier.padding(all = 20.dp))
  }
  /**
   * The RowScope receiver fits slots typed RowScope.() -> Unit, like Material3 button content.
   */
  internal val loadMoreRetryLabel: @Composable RowScope.() -> Unit = {
    Text(text = "دریافت ادامهٔ فهرست انجام نشد؛ تلاش دوباره")
  }
  internal val loadingItem: @Composable LazyGridItemScope.() -> Unit = {
    FullPageLoading(Modifier.padding(all = 20.dp))
  }
}
