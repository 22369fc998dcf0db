/*
 * Checks sign-up input in a fixed order and stops at the first failure, which it reports as a
 * message plus a stable error code in the UI state. Only when every check passes does it mark
 * loading and call the account repository from viewModelScope. On success it stores the returned
 * overview, clears the error and calls refreshOverview and then the caller's callback. On failure
 * it clears loading and records the error.
 */
package com.mitato.android.feature.profile

import android.app.Application
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mitato.android.core.account.IranianMobile
import com.mitato.android.core.network.ApiException
import com.mitato.android.core.network.userMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    private val account = app.accountRepository
    /**
     * The single writable state, changed only through update; the UI sees the read-only state
     * below.
     */
    private val _state = MutableStateFlow(ProfileUiState())
    val state: StateFlow<ProfileUiState> = _state.asStateFlow()

    fun register(
        email: String,
        name: String,
        username: String,
        phone: String,
        password: String,
        onSuccess: () -> Unit,
    ) {
        // Drops a second submit while a request is in flight, because authLoading stays true from
        // before the launch until the result arrives.
        if (_state.value.authLoading) return
        val u = username.trim()
        // The normalized number is both validated and sent, so the value checked is the value
        // registered.
        val p = IranianMobile.normalize(phone)
        if (u.isBlank()) {
            _state.update { it.copy(authError = "نام کاربری را وارد کنید", authErrorCode = "username_required") }
            return
        }
        // Worked cases: "ab" fails on length, "john.doe_1" passes, and a space or a non-ASCII
        // letter fails.
        if (!Regex("^[A-Za-z0-9._-]{3,30}$").matches(u)) {
            _state.update {
                it.copy(
                    authError = "نام کاربری باید ۳ تا ۳۰ کاراکتر و فقط شامل حروف انگلیسی، عدد، نقطه، خط تیره یا زیرخط باشد",
                    authErrorCode = "invalid_username",
                )
            }
            return
        }
        // Blank and malformed emails share the code invalid_email and differ only in message.
        if (email.isBlank()) {
            _state.update { it.copy(authError = "ایمیل را وارد کنید", authErrorCode = "invalid_email") }
            return
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
            _state.update { it.copy(authError = "ایمیل معتبر وارد کنید", authErrorCode = "invalid_email") }
            return
        }
        if (name.isBlank()) {
            _state.update { it.copy(authError = "نام نمایشی را وارد کنید", authErrorCode = "display_name_required") }
            return
        }
        if (!IranianMobile.isValid(p)) {
            _state.update { it.copy(authError = "شماره موبایل معتبر ایران وارد کنید", authErrorCode = "invalid_phone") }
            return
        }
        if (password.length < 8) {
            _state.update { it.copy(authError = "رمز عبور باید حداقل ۸ کاراکتر باشد", authErrorCode = "weak_password") }
            return
        }
        // Clears any earlier error so a stale message does not show during the request.
        _state.update { it.copy(authLoading = true, authError = null, authErrorCode = null) }
        viewModelScope.launch {
            runCatching {
                account.register(email, password, name, u, p)
            }
                .onSuccess { ov ->
                    _state.update { it.copy(authLoading = false, accountOverview = ov, authError = null, authErrorCode = null) }
                    refreshOverview()
                    onSuccess()
                }
                .onFailure { e ->
                    _state.update {
                        it.copy(
                            authLoading = false,
                            authError = userMessage(e, "ساخت حساب انجام نشد"),
                            authErrorCode = (e as? ApiException)?.code,
                        )
                    }
                }
        }
    }

}
