/*
 * Runs a two-step email verification flow for a profile screen and exposes its progress as a
 * single state flow. requestEmailVerification asks the account repository for a challenge and
 * stores its id, target email and resend deadline. confirmEmailVerification then sends that stored
 * id with a six-digit code. Both methods share the authLoading flag to block overlapping requests,
 * and both report failures through authError and authErrorCode. Callers learn each outcome through
 * callbacks, which run only after the state has been updated.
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
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    private val account = AccountRepository(application)
    private val _state = MutableStateFlow(ProfileUiState())
    /**
     * Read-only view of _state; every write goes through update, so each change is applied to the
     * latest value.
     */
    val state: StateFlow<ProfileUiState> = _state
    fun requestEmailVerification(
        onSent: (Int) -> Unit,
        onAlreadyVerified: () -> Unit,
    ) {
        // Returns silently when logged out or while any request is in flight, including a
        // confirmation, so no error is shown.
        if (!_state.value.session.loggedIn || _state.value.authLoading) return
        _state.update {
            it.copy(
                authError = null,
                authErrorCode = null,
                authLoading = true,
            )
        }
        viewModelScope.launch {
            runCatching { account.requestEmailVerification() }
                .onSuccess { challenge ->
                    val email =
                        _state.value.overview
                            ?.user
                            ?.email
                            .orEmpty()
                            .ifBlank { _state.value.session.user?.email.orEmpty() }
                            .ifBlank { challenge.email }
                    if (challenge.alreadyVerified) {
                        // No code is sent; reload the overview so the verified flag shows up.
                        val overview = runCatching { account.refreshOverview() }.getOrNull()
                        _state.update {
                            it.copy(
                                authError = null,
                                authErrorCode = null,
                                authLoading = false,
                                emailVerificationChallengeId = "",
                                emailVerificationEmail = email,
                                emailVerificationResendAfter = 0,
                                emailVerificationResendUntil = 0L,
                                overview = overview ?: it.overview,
                            )
                        }
                        onAlreadyVerified()
                    } else {
                        _state.update {
                            it.copy(
                                authError = null,
                                authErrorCode = null,
                                authLoading = false,
                                emailVerificationChallengeId = challenge.challengeId,
                                emailVerificationEmail = email,
                                emailVerificationResendAfter = challenge.resendAfter,
                                emailVerificationResendUntil =
                                    System.currentTimeMillis() + challenge.resendAfter.coerceAtLeast(0) * 1000L,
                            )
                        }
                        // Receives the raw resendAfter seconds, not the clamped value.
                        onSent(challenge.resendAfter)
                    }
                }.onFailure {
                    _state.update { current ->
                        current.copy(
                            authError = it.userMessage("ارسال کد تأیید انجام نشد"),
                            authErrorCode = (it as? ApiException)?.code,
                            authLoading = false,
                        )
                    }
                }
        }
    }

    fun confirmEmailVerification(
        code: String,
        onSuccess: () -> Unit,
    ) {
        // The id is read once here, so the launched request uses the challenge that was current at
        // call time.
        val challengeId = _state.value.emailVerificationChallengeId
        // Validation errors set the message and code but leave authLoading unchanged.
        if (challengeId.isBlank()) {
            _state.update {
                it.copy(
                    authError = "ابتدا کد تأیید دریافت کنید",
                    authErrorCode = "challenge_required",
                )
            }
            return
        }
        // Requires exactly six characters in 0-9, so "12345" or "123 456" is rejected before any
        // network call.
        if (!Regex("^\\d{6}$").matches(code)) {
            _state.update {
                it.copy(
                    authError = "کد شش رقمی را کامل وارد کنید",
                    authErrorCode = "invalid_code",
                )
            }
            return
        }
        // Checked after validation, so input errors are still reported while a request is running.
        if (_state.value.authLoading) return
        _state.update {
            it.copy(
                authError = null,
                authErrorCode = null,
                authLoading = true,
            )
        }
        viewModelScope.launch {
            runCatching { account.confirmEmailVerification(challengeId, code) }
                .onSuccess { result ->
                    _state.update { current ->
                        current.copy(
                            authError = null,
                            authErrorCode = null,
                            authLoading = false,
                            emailVerificationChallengeId = "",
                            emailVerificationResendAfter = 0,
                            emailVerificationResendUntil = 0L,
                            overview =
                                current.overview?.copy(
                                    user = result.user,
                                ),
                        )
                    }
                    refreshOverview()
                    // onSuccess runs after the state already shows the cleared challenge and the
                    // updated user.
                    onSuccess()
                }.onFailure {
                    _state.update { current ->
                        current.copy(
                            authError = it.userMessage("تأیید ایمیل انجام نشد"),
                            authErrorCode = (it as? ApiException)?.code,
                            authLoading = false,
                        )
                    }
                }
        }
    }
}
