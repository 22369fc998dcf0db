package com.mitato.android.feature.profile

// ProfileScreen 的本地类型。
@Suppress("ClassName")
internal class LoadAvatarOptions(private val viewModel: ProfileViewModel) : () -> Unit by viewModel::loadAvatarOptions
