package com.mitato.android.feature.profile

// ProfileScreen 的本地类型。
@Suppress("ClassName")
internal class LoadComments(private val viewModel: ProfileViewModel) : (Boolean) -> Unit by viewModel::loadComments
