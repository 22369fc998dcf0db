/*
 * Keeps profile screen state in one state flow and runs the password change on the view model's
 * coroutine scope, writing progress and result messages into that state. The UI is expected to
 * call consumeMessage once it has shown a message.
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
    private val _state = MutableStateFlow(ProfileUiState())

    fun changePassword(currentPassword: String, newPassword: String, onSuccess: () -> Unit) {
        // While a change is in flight, repeated calls return at once, so only one request runs at
        // a time.
        if (_state.value.passwordSaving) return
        // A 7-character password stops here with a message and no request; 8 characters pass.
        if (newPassword.length < 8) {
            _state.update { it.copy(message = "رمز عبور جدید باید حداقل ۸ کاراکتر باشد") }
            return
        }
        // Set before launching, so the guard above already sees it on the next call.
        _state.update { it.copy(passwordSaving = true) }
        viewModelScope.launch {
            // runCatching sends any thrown exception to onFailure, where userMessage builds the
            // text with a fallback.
            runCatching { account.changePassword(currentPassword, newPassword) }
                .onSuccess {
                    _state.update { it.copy(passwordSaving = false, message = "رمز عبور تغییر کرد؛ دوباره وارد شوید") }
                    // Runs only after the saving flag is cleared.
                    onSuccess()
                }
                .onFailure { e ->
                    _state.update { it.copy(passwordSaving = false, message = userMessage(e, "تغییر رمز عبور انجام نشد")) }
                }
        }
    }

    fun clearAuthError() {
        _state.update { it.copy(authError = null, authInfo = null) }
    }

    fun consumeMessage() {
        _state.update { it.copy(message = null) }
    }

}
