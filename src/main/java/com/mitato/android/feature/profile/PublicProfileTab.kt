package com.mitato.android.feature.profile

import com.mitato.android.R

/** One tab on a public profile page. */
enum class PublicProfileTab(val label: String, val icon: Int) {
    Collection("ذخیره\u200Cشده\u200Cها", R.drawable.ic_profile_tab_saved),
    Lists("لیست\u200Cها", R.drawable.ic_profile_tab_lists),
    Comments("دیدگاه\u200Cها", R.drawable.ic_profile_tab_comments),
}
