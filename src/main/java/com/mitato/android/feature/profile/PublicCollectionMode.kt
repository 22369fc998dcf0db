/*
 * Holds the same two entries, labels and icons as ProfileCollectionMode, but as a separate type
 * that cannot be used in its place.
 */
package com.mitato.android.feature.profile

import com.mitato.android.R

enum class PublicCollectionMode(
    val label: String,
    val icon: Int,
) {
    Likes(label = "پسندیده‌ها", icon = R.drawable.ic_profile_tab_likes),
    Saved(label = "ذخیره‌شده‌ها", icon = R.drawable.ic_profile_tab_saved),
}
