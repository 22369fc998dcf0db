/*
 * Lists two profile collection tabs, each pairing a fixed display label with a drawable resource
 * id for its icon.
 */
package com.mitato.android.feature.profile

import com.mitato.android.R

enum class ProfileCollectionMode(
    val label: String,
    val icon: Int,
) {
    Likes(label = "پسندیده‌ها", icon = R.drawable.ic_profile_tab_likes),
    Saved(label = "ذخیره‌شده‌ها", icon = R.drawable.ic_profile_tab_saved),
}
