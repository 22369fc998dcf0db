/*
 * Blocks playback of coming-soon titles, except trailers, by throwing ComingSoonTitle.
 */
package com.mitato.android.feature.player

import com.mitato.android.core.model.TitleDetail

internal fun requireReleasedTitle(detail: TitleDetail, variant: String) {
    if (detail.isComingSoon && variant != "trailer") {
        throw ComingSoonTitle(detail)
    }
}
