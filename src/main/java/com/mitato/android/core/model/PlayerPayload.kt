/*
 * Describes a media player decoded from serialized data, and picks from its fields one URL to open
 * in a browser, which decides whether the player opens externally.
 */
package com.mitato.android.core.model

import com.mitato.android.core.network.BrowserPage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode to "none", empty text or lists, or default
 * controls; two fields read snake_case keys.
 */
@Serializable
data class PlayerPayload(
    val provider: String = "none",
    val mode: String = "none",
    @SerialName("source_page")
    val sourcePage: String = "",
    val url: String = "",
    val primary: MediaSource? = null,
    val sources: List<MediaSource> = emptyList(),
    @SerialName("fallback_sources")
    val fallbackSources: List<MediaSource> = emptyList(),
    val controls: PlayerControls = PlayerControls(),
) {
    /**
     * The primary source's URL when it opens in a browser, otherwise url or sourcePage when it is a
     * GapFilm page.
     */
    val browserUrl: String
        get() = primary
            ?.takeIf { it.isBrowserOpen() }
            ?.url
            ?.takeIf { it.isNotBlank() }
            ?: url.takeIf { BrowserPage.isGapFilm(it) }?.takeIf { it.isNotBlank() }
            ?: sourcePage.takeIf { BrowserPage.isGapFilm(it) }
            ?: ""

    /**
     * Blank when no candidate passed its check, so this is then false.
     */
    val opensInBrowser: Boolean
        get() = browserUrl.isNotBlank()
}
