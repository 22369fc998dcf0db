/*
 * Loads honors for the screen when it is built and again on each refresh call. The userId from the
 * saved state picks the public honors of that user, or the current account's own honors when none
 * is given. Each refresh first marks the state as loading and clears the error. On success, a new
 * state replaces the old one; on failure, the state keeps the previous data and gains an error
 * message.
 */
package com.mitato.android.feature.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.mitato.android.MitatoApplication
import com.mitato.android.core.account.AccountRepository
import com.mitato.android.core.network.userMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HonorsViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle,
) : AndroidViewModel(application) {
    /**
     * The cast throws at construction unless the Application is a MitatoApplication.
     */
    private val account: AccountRepository = (application as MitatoApplication).container.accountRepository
    /**
     * A missing userId becomes 0, which sends refresh to the account's own honors.
     */
    private val userId = savedStateHandle.get<Int>("userId") ?: 0
    private val _state = MutableStateFlow(HonorsUiState())
    val state: StateFlow<HonorsUiState> = _state.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        // The error is cleared before the request, so an old message is not shown next to the
        // spinner.
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            // Any id that is not positive, 0 included, loads the current account's own honors
            // instead of a public profile.
            runCatching { if (userId > 0) account.publicHonors(userId) else account.honors() }
                .onSuccess { _state.value = HonorsUiState(loading = false, data = it) }
                .onFailure {
                    // copy keeps the last loaded data, so a failed refresh shows the error without
                    // emptying what was already on screen.
                    _state.value = _state.value.copy(
                        loading = false,
                        error = it.userMessage("دریافت افتخارات انجام نشد"),
                    )
                }
        }
    }
}
