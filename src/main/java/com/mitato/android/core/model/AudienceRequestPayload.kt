/*
 * Serializable payload defaulting to page 1 and perPage 30, with perPage written under the serial
 * name per_page.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AudienceRequestPayload(
    val page: Int = 1,
    @SerialName("per_page")
    val perPage: Int = 30,
)
