/*
 * Loads one person from the content repository and publishes the outcome as a read-only StateFlow
 * of PersonUiState. Construction runs refresh at once. Refresh marks the state as loading, then a
 * viewModelScope coroutine replaces the whole state with either the payload or an error message.
 */
package com.mitato.android.feature.person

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
import kotlinx.coroutines.launch

class PersonViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle,
) : AndroidViewModel(application) {
    /**
     * The cast fails unless the application instance is MitatoApplication.
     */
    private val repository: ContentRepository = (application as MitatoApplication).container.contentRepository
    /**
     * A missing personId falls back to 0, which is still requested.
     */
    private val personId: Int = savedStateHandle.get<Int>("personId") ?: 0
    private val _state = MutableStateFlow(PersonUiState())
    val state: StateFlow<PersonUiState> = _state.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        // Old data stays visible while reloading, because only loading and error are reset.
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            // Any thrown exception goes to onFailure, which leaves data null and loading false.
            runCatching { repository.person(personId) }
                .onSuccess { person ->
                    _state.value = PersonUiState(loading = false, data = person)
                }
                .onFailure { throwable ->
                    _state.value = PersonUiState(
                        loading = false,
                        error = throwable.userMessage("دریافت اطلاعات شخص انجام نشد"),
                    )
                }
        }
    }
}
