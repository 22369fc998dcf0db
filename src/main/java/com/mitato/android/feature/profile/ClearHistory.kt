package com.mitato.android.feature.profile

// A local type of ProfileScreen.
@Suppress("ClassName")
internal class ClearHistory(private val viewModel: ProfileViewModel) : () -> Unit by viewModel::clearHistory
