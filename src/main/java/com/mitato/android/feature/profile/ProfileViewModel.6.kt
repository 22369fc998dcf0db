/*
 * Drives a two-step password reset for a profile screen: requestPasswordReset sends an identifier
 * and stores the returned challenge id, then verifyPasswordReset submits a six-digit code against
 * that id. Both methods share one ProfileUiState flow, validate input synchronously, skip work
 * while authLoading is set, and run the repository call in viewModelScope. Callers must request
 * before verifying, because verification needs the stored challenge id.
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
    private val account = AccountRepository(application)
    /**
     * Single mutable source of UI state; only this class writes it, and observers see the
     * read-only state view.
     */
    private val _state = MutableStateFlow(ProfileUiState())
    val state: StateFlow<ProfileUiState> = _state.asStateFlow()

    fun requestPasswordReset(identifier: String, onSuccess: () -> Unit) {
        // Validation runs before the loading check, so a blank identifier still shows its error
        // while a request is in flight.
        if (identifier.isBlank()) {
            _state.update {
                it.copy(
                    authError = "نام کاربری، ایمیل یا شماره موبایل را وارد کنید",
                    authErrorCode = "identifier_required",
                )
            }
            return
        }
        // Prevents a second concurrent request, since authLoading stays true until the launched
        // call finishes.
        if (_state.value.authLoading) return
        // Clears the verified flag so a fresh request invalidates any earlier verified code.
        _state.update {
            it.copy(
                authLoading = true,
                authError = null,
                authErrorCode = null,
                passwordResetCodeVerified = false,
            )
        }
        viewModelScope.launch {
            runCatching { account.requestPasswordReset(identifier) }
                .onSuccess { payload ->
                    _state.update {
                        // The challenge id saved here is what verifyPasswordReset later reads from
                        // state.
                        it.copy(
                            authLoading = false,
                            authError = null,
                            authErrorCode = null,
                            passwordResetChallengeId = payload.challengeId,
                        )
                    }
                    // Runs only after the state update, so the caller sees the new challenge id.
                    onSuccess()
                }
                .onFailure { err ->
                    _state.update {
                        // authErrorCode is null for failures that are not ApiException.
                        it.copy(
                            authLoading = false,
                            authError = err.userMessage("ارسال کد بازیابی انجام نشد"),
                            authErrorCode = (err as? ApiException)?.code,
                        )
                    }
                }
        }
    }

    fun verifyPasswordReset(code: String, onSuccess: () -> Unit) {
        val challengeId = _state.value.passwordResetChallengeId
        // Rejects when no challenge exists yet or the code isn't exactly six digits; for example
        // "12345" and "12a456" both fail.
        if (challengeId.isBlank() || !code.matches(Regex("^\\d{6}$"))) {
            _state.update {
                it.copy(
                    authError = "کد شش رقمی را کامل وارد کنید",
                    authErrorCode = "invalid_code",
                )
            }
            return
        }
        if (_state.value.authLoading) return
        _state.update {
            it.copy(
                authLoading = true,
                authError = null,
                authErrorCode = null,
            )
        }
        viewModelScope.launch {
            runCatching { account.verifyPasswordReset(challengeId, code) }
                .onSuccess {
                    _state.update {
                        // The challenge id is kept, so the same challenge can be verified again.
                        it.copy(
                            authLoading = false,
                            authError = null,
                            authErrorCode = null,
                            passwordResetCodeVerified = true,
                        )
                    }
                    onSuccess()
                }
                .onFailure { err ->
                    _state.update {
                        it.copy(
                            authLoading = false,
                            authError = err.userMessage("کد تأیید نشد"),
                            authErrorCode = (err as? ApiException)?.code,
                        )
                    }
                }
        }
    }

}
