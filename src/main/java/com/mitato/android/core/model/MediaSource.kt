/*
 * Holds one decoded playback or download source, and its action string and URL decide whether it
 * is handled in the browser rather than downloaded.
 */
package com.mitato.android.core.model

import com.mitato.android.core.network.BrowserPage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing a key still decodes; unset action means "download".
 */
@Serializable
data class MediaSource(
    val id: String = "",
    val quality: String = "",
    val height: Int = 0,
    val url: String = "",
    @SerialName("mime_type") val mimeType: String = "",
    val protocol: String = "",
    val adaptive: Boolean = false,
    val provider: String = "",
    val action: String = "download",
    val rel: String = "",
) {
    fun isBrowserPurchase(): Boolean = action == "browser_purchase"
    /**
     * True for any action when BrowserPage.isGapFilm accepts the URL.
     */
    fun isBrowserOpen(): Boolean = action == "browser_open" || BrowserPage.isGapFilm(url)
    fun isBrowserAction(): Boolean = isBrowserPurchase() || isBrowserOpen()
}
