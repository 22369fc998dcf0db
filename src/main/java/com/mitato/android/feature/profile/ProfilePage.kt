/*
 * Enumerates the profile feature's pages as plain constants with no data attached.
 */
package com.mitato.android.feature.profile

/**
 * Reordering these entries changes their ordinals, which matters wherever ordinal values are
 * stored or compared.
 */
internal enum class ProfilePage {
    Home,
    Settings,
    Login,
    Register,
    ForgotPassword,
    Favorites,
    ContinueWatching,
    History,
    Comments,
    Lists,
    CreateList,
    ListDetail,
    Devices,
    QuickConnect,
    Social,
    Apps,
    Honors,
    EditProfile,
    Avatar,
    Privacy,
    DataControl,
    PlaybackDownloadSettings,
    ChangePassword,
    PublicPreview,
}
