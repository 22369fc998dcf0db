/*
 * Lays out a profile settings page as a column that fills the screen, stays inside the safe
 * drawing insets and is painted with the theme background. The account top bar sits first, and the
 * caller's list items fill the rest inside a LazyColumn.
 */
package com.mitato.android.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.mitato.android.ui.components.AccountChildTopBar

/**
 * Frame of a profile settings page: the account top bar with back, then the page's items in one
 * right-to-left list.
 */
@Composable
internal fun ProfilePageShell(
    title: String,
    onBack: () -> Unit,
    content: LazyListScope.() -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        AccountChildTopBar(title = title, onBack = onBack)
        // Only the list is forced right-to-left, so the top bar keeps the surrounding layout
        // direction, and start and end padding inside the list resolve against the Rtl direction.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            // The 104dp bottom padding leaves that much room after the last item, so it can scroll
            // up past the bottom edge. The 10dp spacing applies only between items, not before the
            // first one.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 104.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                content = content,
            )
        }
    }
}
