package com.mitato.android.core.settings

/** Engine used for downloads. */
enum class DownloadEngine(val label: String) {
    /**
     * Names are persisted by PlaybackDownloadPreferences; renaming resets saved choice to MITATO.
     */
    MITATO("هکس دانلود (پیش‌فرض)"),
    ADM("ADM")
}
