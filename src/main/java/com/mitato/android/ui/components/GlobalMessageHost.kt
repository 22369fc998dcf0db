/*
 * Shows app-wide messages as snackbars. MitatoGlobalMessageHost collects
 * MitatoMessageCenter.messages into a remembered SnackbarHostState, and MitatoMessageSnackbarHost
 * renders each one with the app's shape and colors. Because showSnackbar suspends until the
 * current snackbar is dismissed, messages appear one at a time in arrival order.
 */
package com.mitato.android.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.mitato.android.ui.theme.HexRadius
import com.mitato.android.ui.theme.HexSurfaceHigh
import com.mitato.android.ui.theme.HexText
import androidx.compose.ui.unit.dp

@Composable
fun MitatoGlobalMessageHost(
    bottomBarVisible: Boolean,
    modifier: Modifier = Modifier
) {
    val hostState = remember { SnackbarHostState() }

    // The Unit key starts collection once, when the host enters composition, and cancels it when
    // the host leaves, so recompositions do not restart the collector.
    LaunchedEffect(Unit) {
        MitatoMessageCenter.messages.collect { data ->
            hostState.showSnackbar(data)
        }
    }

    // The bottom padding is 76 dp while the bottom bar is visible, which lifts snackbars above it,
    // and 14 dp otherwise, matching the side margins.
    MitatoMessageSnackbarHost(
        hostState = hostState,
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(
                start = 14.dp,
                top = 0.dp,
                end = 14.dp,
                bottom = if (bottomBarVisible) 76.dp else 14.dp
            )
    )
}

@Composable
fun MitatoMessageSnackbarHost(
    hostState: SnackbarHostState,
    modifier: Modifier = Modifier
) {
    SnackbarHost(
        hostState = hostState,
        modifier = modifier,
        snackbar = { data ->
            MitatoMessageSnackbar(data)
        }
    )
}

/**
 * The message text and any action or dismiss control come from data; only the shape and the
 * container and content colors are themed here.
 */
@Composable
fun MitatoMessageSnackbar(data: SnackbarData) {
    Snackbar(
        snackbarData = data,
        shape = RoundedCornerShape(HexRadius.medium),
        containerColor = HexSurfaceHigh,
        contentColor = HexText,
    )
}
