package com.mitato.android.feature.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.mitato.android.MitatoApplication
import com.mitato.android.core.data.ContentRepository
import com.mitato.android.core.network.userMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Another user's public profile (GET users/{id}) for the route user/{userId}. */
class PublicUserProfileViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle,
) : AndroidViewModel(application) {
    private val content: ContentRepository = (application as MitatoApplication).container.contentRepository
    /**
     * A missing id becomes 0, which the repository rejects with its own message.
     */
    private val userId = savedStateHandle.get<Int>("userId") ?: 0
    private val _state = MutableStateFlow(PublicUserProfileUiState())
    val state: StateFlow<PublicUserProfileUiState> = _state.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        // A loaded profile stays on screen during a reload; only the error is cleared.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { content.publicUserProfile(userId) }
                .onSuccess { profile ->
                    _state.update { it.copy(loading = false, profile = profile, error = null) }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(loading = false, error = error.userMessage("دریافت پروفایل کاربر انجام نشد"))
                    }
                }
        }
    }
}
