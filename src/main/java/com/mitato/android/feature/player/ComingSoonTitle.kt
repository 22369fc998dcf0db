/*
 * Exception for unreleased titles, carrying their detail for whoever catches it.
 */
package com.mitato.android.feature.player

import com.mitato.android.core.model.TitleDetail

internal class ComingSoonTitle(
    val detail: TitleDetail,
) : IllegalStateException("این عنوان به‌زودی منتشر می‌شود")
