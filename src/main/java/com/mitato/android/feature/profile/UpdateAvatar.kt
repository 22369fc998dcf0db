package com.mitato.android.feature.profile

// A local type of ProfileScreen.
@Suppress("ClassName")
internal class UpdateAvatar(private val viewModel: ProfileViewModel) : (String, () -> Unit) -> Unit by viewModel::updateAvatar
