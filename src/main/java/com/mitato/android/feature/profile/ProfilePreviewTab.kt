/*
 * Defines a tab set whose labels and icons match ProfileHubTab entry for entry, as a separate
 * type.
 */
package com.mitato.android.feature.profile

import androidx.annotation.DrawableRes
import com.mitato.android.R

internal enum class ProfilePreviewTab(val label: String, @param:DrawableRes val icon: Int) {
    Collection("ذخیره‌شده‌ها", R.drawable.ic_profile_tab_saved), Lists("لیست‌ها", R.drawable.ic_profile_tab_lists), Comments("دیدگاه‌ها", R.drawable.ic_profile_tab_comments)
}
