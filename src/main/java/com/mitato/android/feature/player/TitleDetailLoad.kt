package com.mitato.android.feature.player

import com.mitato.android.core.model.TitleDetail

/**
 * Failures propagate to the caller, unlike the episode and progress loaders.
 */
private suspend fun PlayerViewModel.loadTitleDetail(): TitleDetail = content.detail(titleId)
