/*
 * Keeps the profile screen's state in one MutableStateFlow and runs account operations from
 * AccountRepository in viewModelScope coroutines. Each action checks a busy flag in the current
 * state, sets it, and launches the repository call. When the call finishes, the action clears the
 * flag and writes either the new data or a notice text from userMessage with a fallback. Clearing
 * history and clearing progress share the dataClearing flag, so only one clear runs at a time.
 */
package com.mitato.android.feature.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mitato.android.core.account.AccountRepository
import com.mitato.android.core.network.userMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    private val account = AccountRepository()

    /**
     * Every change goes through update, which applies copy to the latest value, so concurrent
     * coroutines don't overwrite each other's fields.
     */
    private val _state = MutableStateFlow(ProfileUiState())

    fun clearHistory() {
        // Because both clear actions check dataClearing, a second tap on either one is ignored
        // while a clear is still running.
        if (_state.value.dataClearing) return
        _state.update {
            it.copy(dataClearing = true)
        }
        viewModelScope.launch {
            runCatching { account.clearHistory() }
                .onSuccess {
                    // Marking the list loaded and its end reached makes the empty list read as
                    // complete rather than still pending.
                    _state.update { state ->
                        state.copy(
                            history = emptyList(),
                            libraryLoaded = true,
                            libraryEndReached = true,
                            dataClearing = false,
                            notice = "تاریخچه تماشا پاک شد"
                        )
                    }
                    refreshOverview()
                }
                .onFailure { throwable ->
                    _state.update {
                        it.copy(
                            dataClearing = false,
                            notice = throwable.userMessage("پاک کردن تاریخچه انجام نشد")
                        )
                    }
                }
        }
    }

    fun clearProgress() {
        if (_state.value.dataClearing) return
        _state.update {
            it.copy(dataClearing = true)
        }
        viewModelScope.launch {
            runCatching { account.clearProgress() }
                .onSuccess {
                    // Same pattern as the history clear, applied to the continue-watching list.
                    _state.update { state ->
                        state.copy(
                            continueWatching = emptyList(),
                            continueWatchingLoaded = true,
                            continueWatchingEndReached = true,
                            dataClearing = false,
                            notice = "ادامه تماشا پاک شد"
                        )
                    }
                    refreshOverview()
                }
                .onFailure { throwable ->
                    _state.update {
                        it.copy(
                            dataClearing = false,
                            notice = throwable.userMessage("پاک کردن ادامه تماشا انجام نشد")
                        )
                    }
                }
        }
    }

    fun loadDevices(force: Boolean = false) {
        // Returns early when logged out, already loading, or already loaded. For example,
        // loadDevices() after a success does nothing, while loadDevices(force = true) fetches
        // again.
        if (
            !_state.value.session.loggedIn ||
            _state.value.devicesLoading ||
            (!force && _state.value.devicesLoaded)
        ) return

        // Clears any earlier error so a retry doesn't show a stale message while loading.
        _state.update {
            it.copy(
                devicesLoading = true,
                devicesError = null
            )
        }
        viewModelScope.launch {
            runCatching { account.devices() }
                .onSuccess { devices ->
                    _state.update {
                        it.copy(
                            devicesLoading = false,
                            devices = devices,
                            devicesLoaded = true,
                            devicesError = null
                        )
                    }
                }
                .onFailure { throwable ->
                    _state.update {
                        // On failure, devices and devicesLoaded are left unchanged, so a failed
                        // forced refresh keeps the old list with the error.
                        it.copy(
                            devicesLoading = false,
                            devicesError = throwable.userMessage("دریافت دستگاه\u200cها انجام نشد")
                        )
                    }
                }
        }
    }

}
