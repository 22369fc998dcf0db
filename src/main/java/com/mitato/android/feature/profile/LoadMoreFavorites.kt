package com.mitato.android.feature.profile

// A local type of ProfileScreen.
@Suppress("ClassName")
internal class LoadMoreFavorites(private val viewModel: ProfileViewModel) :
    () -> Unit by viewModel::loadMoreFavorites
