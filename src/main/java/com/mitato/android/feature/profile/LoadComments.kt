package com.mitato.android.feature.profile

// A local type of ProfileScreen.
@Suppress("ClassName")
internal class LoadComments(private val viewModel: ProfileViewModel) : (Boolean) -> Unit by viewModel::loadComments
