/*
 * Defines the profile hub's tabs, each pairing a display label with a drawable resource for its
 * icon.
 */
package com.mitato.android.feature.profile

import androidx.annotation.DrawableRes
import com.mitato.android.R

/**
 * Declaration order fixes each tab's ordinal and its position in entries.
 */
internal enum class ProfileHubTab(val label: String, @param:DrawableRes val icon: Int) {
    Collection("ذخیره‌شده‌ها", R.drawable.ic_profile_tab_saved), Lists("لیست‌ها", R.drawable.ic_profile_tab_lists), Comments("دیدگاه‌ها", R.drawable.ic_profile_tab_comments)
}
