/*
 * Keys a download by media key, season, variant and a Double episode number.
 */
package com.mitato.android.feature.detail

data class DownloadMatch(
    val mediaKey: String,
    val season: Int,
    val episode: Double,
    val variant: String
)
