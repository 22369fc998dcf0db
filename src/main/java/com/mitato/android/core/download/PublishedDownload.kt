/*
 * Holds where a finished download ended up: content URI, file path and destination.
 */
package com.mitato.android.core.download

data class PublishedDownload(
    val contentUri: String,
    val filePath: String,
    val destination: String,
)
