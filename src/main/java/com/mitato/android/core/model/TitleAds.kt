/*
 * Holds the optional ad shown after a single download; a missing "single_after_download" key
 * decodes to null.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TitleAds(
    @SerialName("single_after_download")
    val singleAfterDownload: AppAdvertisement? = null,
)
