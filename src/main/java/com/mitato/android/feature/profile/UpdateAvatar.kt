package com.mitato.android.feature.profile

// ProfileScreen 的本地类型。
@Suppress("ClassName")
internal class UpdateAvatar(private val viewModel: ProfileViewModel) : (String, () -> Unit) -> Unit by viewModel::updateAvatar
