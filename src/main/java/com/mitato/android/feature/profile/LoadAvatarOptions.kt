package com.mitato.android.feature.profile

// A local type of ProfileScreen.
@Suppress("ClassName")
internal class LoadAvatarOptions(private val viewModel: ProfileViewModel) : () -> Unit by viewModel::loadAvatarOptions
