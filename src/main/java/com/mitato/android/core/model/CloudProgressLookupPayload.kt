/*
 * Serializable wrapper whose progress decodes as null when the field is absent.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CloudProgressLookupPayload(
    val progress: CloudProgress? = null,
)
