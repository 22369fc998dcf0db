/*
 * Adds one 2 dp-high Spacer row to a lazy list builder.
 */
package com.mitato.android.feature.titleinfo

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Thin spacer item in the sheet list.
internal fun LazyListScope.sheetItemSpacer() {
    // Unkeyed item, so each call appends a separate row.
    item { Spacer(Modifier.height(2.dp)) }
}
