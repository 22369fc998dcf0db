/*
 * Serializable wrapper pairing the download records with a schema version that defaults to 2.
 */
package com.mitato.android.core.download

import kotlinx.serialization.Serializable

@Serializable
internal data class DownloadEnvelope(
    val schemaVersion: Int = 2,
    val items: List<DownloadRecord> = emptyList(),
)
