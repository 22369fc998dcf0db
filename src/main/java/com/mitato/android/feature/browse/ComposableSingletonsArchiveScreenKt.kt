package com.mitato.android.feature.browse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mitato.android.ui.components.FullPageLoading

internal object ComposableSingletonsArchiveScreenKt {
  /**
   * Grid item shown when the list has no entries.
   */
  internal val `lambda-1737965837`: @Composable LazyGridItemScope.() -> Unit = {
    Text(text = "موردی در این فهرست وجود ندارد.", modifier = Modifier.padding(all = 20.dp))
  }
  /**
   * Row content of the retry control shown when a further page fails to load.
   */
  internal val `lambda1461607671`: @Composable RowScope.() -> Unit = {
    Text(text = "دریافت ادامهٔ فهرست انجام نشد؛ تلاش دوباره")
  }
  /**
   * Padded loading indicator placed as a grid item.
   */
  internal val `lambda-2005139659`: @Composable LazyGridItemScope.() -> Unit = {
    FullPageLoading(Modifier.padding(all = 20.dp))
  }
}
