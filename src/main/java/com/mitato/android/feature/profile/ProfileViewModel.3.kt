/*
 * Drives the profile screen's account actions: creating a quick-connect ticket, approving a TV
 * pairing, and signing in. Each public method first checks the current ProfileUiState. It then
 * sets a loading flag and clears the old error synchronously. Next it launches a coroutine on
 * viewModelScope that calls the account repository and writes either the result or a user-facing
 * error back into the same state. The loading flags also act as guards, so a second call made
 * while a request is in flight returns without effect.
 */
package com.mitato.android.feature.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mitato.android.core.network.ApiException
import com.mitato.android.core.network.userMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast requires the running Application to be HexApp; any other application class throws
     * ClassCastException when this view model is constructed.
     */
    private val app = application as HexApp
    private val account = app.accountRepository
    /**
     * Every method below changes this state only through update with copy, so fields a method does
     * not name keep their values.
     */
    private val _state = MutableStateFlow(ProfileUiState())
    private val state: StateFlow<ProfileUiState> = _state.asStateFlow()

    fun loadQuickConnectTicket(force: Boolean) {
        val current = _state.value
        // && binds tighter than ||, so when force is false and a ticket is already held the call
        // returns, while force true fetches a new one. Logged-out sessions and an in-flight
        // request always return here.
        if (!current.session.loggedIn || current.quickConnectLoading || !force && current.quickConnectTicket != null) return
        _state.update {
            it.copy(
                quickConnectLoading = true,
                quickConnectError = null,
            )
        }
        // The loading flag is set before launching, so a repeated call arriving before this
        // coroutine finishes is rejected by the guard above.
        viewModelScope.launch {
            // runCatching turns a thrown repository error into the onFailure branch, so the
            // loading flag is always cleared on either outcome.
            runCatching { account.createQuickConnectTicket() }
                .onSuccess { ticket ->
                    _state.update {
                        it.copy(
                            quickConnectTicket = ticket,
                            quickConnectLoading = false,
                            quickConnectError = null,
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            quickConnectLoading = false,
                            quickConnectError = error.userMessage("ساخت کد اتصال سریع انجام نشد"),
                        )
                    }
                }
        }
    }

    fun approveQuickConnectPairing(credential: String) {
        val current = _state.value
        if (!current.session.loggedIn || current.quickConnectApproving) return
        // Trimming first means input of only spaces counts as blank and is rejected without a
        // network call; the trimmed value is what gets sent.
        val cleanCredential = credential.trim()
        if (cleanCredential.isBlank()) {
            _state.update { it.copy(quickConnectError = "کد یا QR تلویزیون را وارد کنید") }
            return
        }
        _state.update {
            it.copy(
                quickConnectApproving = true,
                quickConnectError = null,
            )
        }
        viewModelScope.launch {
            runCatching { account.approveQuickConnectPairing(cleanCredential) }
                .onSuccess { approval ->
                    val deviceName = approval.deviceName.trim().ifBlank { "Android TV" }
                    _state.update {
                        it.copy(
                            quickConnectApproving = false,
                            quickConnectError = null,
                            quickConnectApproveInfo = "اتصال $deviceName تأیید شد",
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            quickConnectApproving = false,
                            quickConnectError = error.userMessage("تأیید اتصال تلویزیون انجام نشد"),
                        )
                    }
                }
        }
    }

    fun login(identifier: String, password: String, onSuccess: () -> Unit) {
        // Unlike the quick-connect methods, login does not check the session; only an attempt
        // already in flight blocks it.
        if (_state.value.authLoading) return
        if (identifier.isBlank() || password.isBlank()) {
            _state.update {
                it.copy(
                    authError = "نام کاربری، ایمیل یا شماره موبایل و رمز عبور را وارد کنید",
                    authErrorCode = "missing_credentials",
                )
            }
            return
        }
        _state.update { it.copy(authLoading = true, authError = null, authErrorCode = null) }
        viewModelScope.launch {
            runCatching { account.login(identifier, password) }
                .onSuccess { overview ->
                    _state.update { it.copy(overview = overview, authLoading = false, authError = null, authErrorCode = null) }
                    // refreshOverview is called before the caller's onSuccess, which runs only
                    // after the state already holds the new overview.
                    refreshOverview()
                    onSuccess()
                }
                .onFailure { error ->
                    val message = error.userMessage("ورود انجام نشد")
                    _state.update {
                        it.copy(
                            authLoading = false,
                            authError = message,
                            authErrorCode = (error as? ApiException)?.code,
                        )
                    }
                }
        }
    }

}
