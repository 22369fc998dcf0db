/*
 * Drives the profile screen's password-reset commit and sign-out actions, publishing progress and
 * errors through one ProfileUiState flow. Each action checks the current state, sets a loading
 * flag, runs the repository call in viewModelScope, then writes the outcome back with update. The
 * reset commit needs an earlier verification step to have stored a challenge id and set
 * passwordResetVerified, and it clears both once the server call returns.
 */
package com.mitato.android.feature.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mitato.android.core.account.AccountRepository
import com.mitato.android.core.network.ApiException
import com.mitato.android.core.network.userMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Built here from the application context rather than injected, so each ViewModel instance
     * owns its own repository.
     */
    private val account: AccountRepository = AccountRepositoryImpl(
        api = seamlessApiClient(application).apiService(),
        tokens = seamlessTokenStore(application),
    )

    /**
     * Only this class writes the state; observers get the read-only view below.
     */
    private val _state = MutableStateFlow(ProfileUiState())
    val state: StateFlow<ProfileUiState> = _state.asStateFlow()

    /**
     * Commits the new password for a verified reset challenge.
     * [onSuccess] runs when the server accepts the new password.
     */
    fun commitPasswordReset(password: String, onSuccess: () -> Unit) {
        val current = _state.value
        // A blank id fails even when verification is flagged, so both must be set before a commit
        // can start.
        if (!current.passwordResetVerified || current.passwordResetChallengeId.isBlank()) {
            _state.update {
                it.copy(errorMessage = "ابتدا کد بازیابی را تأیید کنید", errorCode = "challenge_required")
            }
            return
        }
        if (password.length < 8) {
            _state.update {
                it.copy(errorMessage = "رمز عبور باید حداقل ۸ کاراکتر باشد", errorCode = "weak_password")
            }
            return
        }
        // Checked after validation, so a second tap during a running commit still sees validation
        // errors but never starts a second request.
        if (current.authLoading) return

        _state.update { it.copy(authLoading = true, errorMessage = null, errorCode = null) }
        viewModelScope.launch {
            runCatching {
                // Uses the challenge id captured in current before the coroutine started.
                account.commitPasswordReset(current.passwordResetChallengeId, password)
            }.onSuccess { ok ->
                _state.update {
                    // The challenge is cleared whenever the call returns, even with false, so a
                    // retry needs a new verification.
                    it.copy(
                        authLoading = false,
                        errorMessage = null,
                        errorCode = null,
                        passwordResetChallengeId = "",
                        passwordResetVerified = false,
                    )
                }
                if (ok) onSuccess()
            }.onFailure { e ->
                val msg = userMessage(e, "تغییر رمز عبور انجام نشد")
                // Stays null for failures that are not ApiException.
                val errorCode = (e as? ApiException)?.code
                _state.update { it.copy(authLoading = false, errorMessage = msg, errorCode = errorCode) }
            }
        }
    }

    /** Signs out, then runs [onDone]. */
    fun logout(onDone: () -> Unit = {}) {
        viewModelScope.launch {
            account.logout()
            // Runs only if logout returns without throwing.
            onDone()
        }
    }

    /** Sign out of every device, then run [onDone]. */
    fun logoutAll(onDone: () -> Unit = {}) {
        // Ignores the call while a logout-all request is already running.
        if (_state.value.logoutAllLoading) return
        _state.update { it.copy(logoutAllLoading = true) }
        viewModelScope.launch {
            runCatching { account.logoutAll() }
                .onSuccess {
                    _state.update { it.copy(logoutAllLoading = false) }
                    // Skipped on failure, where the message is kept in logoutAllError instead.
                    onDone()
                }
                .onFailure { e ->
                    _state.update {
                        it.copy(
                            logoutAllLoading = false,
                            logoutAllError = userMessage(e, "خروج از همه دستگاه‌ها انجام نشد"),
                        )
                    }
                }
        }
    }

}
