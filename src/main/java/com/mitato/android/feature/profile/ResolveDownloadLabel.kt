package com.mitato.android.feature.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mitato.android.core.download.DownloadDestination

/**
 * Reads treeUri once at call time; later changes need another call.
 */
internal suspend fun resolveDownloadLabel(
    context: Context,
    treeUri: MutableState<String?>,
): String = DownloadDestination.label(context, treeUri.value)
