/*
 * Bundles a session guard, post id and progress update, with flush defaulting to false.
 */
package com.mitato.android.core.progress

import com.mitato.android.core.auth.ApiSessionGuard
import com.mitato.android.core.model.ProgressUpdateRequest

data class ProgressSubmission(
    val session: ApiSessionGuard,
    val postId: Int,
    val progress: ProgressUpdateRequest,
    val flush: Boolean = false,
)
