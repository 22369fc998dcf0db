/*
 * Keeps player and download settings in one private SharedPreferences file and exposes each as a
 * property: getters read the stored value and setters write it at once with the asynchronous
 * apply. Enum settings are saved by constant name and read back through enumValue, which returns a
 * fixed default when the key is missing or no longer names a constant.
 */
package com.mitato.android.core.settings

import android.content.Context

class PlaybackDownloadPreferences(context: Context) {
    /**
     * Uses the application context, so an Activity passed in is not retained by this object.
     */
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES,
        Context.MODE_PRIVATE,
    )

    /**
     * Saving a quality also deletes the automatic_quality key from the same file.
     */
    var quality: PlaybackQuality
        get() = enumValue("playback_quality", PlaybackQuality.AUTO)
        set(value) = preferences.edit()
            .putString("playback_quality", value.name)
            .remove("automatic_quality")
            .apply()

    var variant: PlaybackVariant
        get() = enumValue("playback_variant", PlaybackVariant.DUB)
        set(value) = preferences.edit().putString("playback_variant", value.name).apply()

    /**
     * Three keys are written together, but each is read with its own fallback, so one unknown
     * stored name resets only that part.
     */
    var subtitleAppearance: PlayerSubtitleAppearance
        get() = PlayerSubtitleAppearance(
            size = enumValue("subtitle_size", PlayerSubtitleSize.MEDIUM),
            tint = enumValue("subtitle_tint", PlayerSubtitleTint.WHITE),
            backdrop = enumValue("subtitle_backdrop", PlayerSubtitleBackdrop.SHADOW),
        )
        set(value) = preferences.edit()
            .putString("subtitle_size", value.size.name)
            .putString("subtitle_tint", value.tint.name)
            .putString("subtitle_backdrop", value.backdrop.name)
            .apply()

    var autoplayNextEpisode: Boolean
        get() = preferences.getBoolean("autoplay_next_episode", true)
        set(value) = preferences.edit().putBoolean("autoplay_next_episode", value).apply()

    var wifiOnlyDownloads: Boolean
        get() = preferences.getBoolean("wifi_only_downloads", false)
        set(value) = preferences.edit().putBoolean("wifi_only_downloads", value).apply()

    var downloader: DownloadEngine
        get() = enumValue("download_engine", DownloadEngine.MITATO)
        set(value) = preferences.edit().putString("download_engine", value.name).apply()

    /** User-chosen download folder as a tree URI; empty when unset. */
    var downloadTreeUri: String
        get() = preferences.getString("download_tree_uri", "").orEmpty()
        set(value) = preferences.edit().putString("download_tree_uri", value).apply()

    private inline fun <reified T : Enum<T>> enumValue(key: String, fallback: T): T =
        enumValues<T>().firstOrNull { it.name == preferences.getString(key, null) } ?: fallback

    private companion object {
        const val PREFERENCES = "mitato_playback_download_preferences"
    }
}
