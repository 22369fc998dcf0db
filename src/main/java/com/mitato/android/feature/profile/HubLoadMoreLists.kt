package com.mitato.android.feature.profile

// ProfileScreen 的本地类型。
@Suppress("ClassName")
internal class HubLoadMoreLists(private val viewModel: ProfileViewModel) : () -> Unit by viewModel::loadMoreLists
