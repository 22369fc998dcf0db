package com.mitato.android.feature.profile

import android.content.Context
import com.mitato.android.core.download.DownloadDestination

/**
 * Resolves the label once per call; a later folder needs another call.
 */
internal suspend fun resolveDownloadLabel(
    context: Context,
    treeUri: String,
): String = DownloadDestination.label(context, treeUri)
