/*
 * Backs a profile screen with one observable state: device revocation and profile saving each run
 * through AccountRepository in viewModelScope, then write a result message and refreshed data into
 * that state. Each action checks its input first, then launches the call, then either patches the
 * state and triggers reloads, or stores a user-facing error message.
 */
package com.mitato.android.feature.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mitato.android.core.account.AccountRepository
import com.mitato.android.core.account.IranianMobile
import com.mitato.android.core.model.ProfileUpdateRequest
import com.mitato.android.core.network.userMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(
    application: Application,
    private val account: AccountRepository,
) : AndroidViewModel(application) {
    /**
     * All writes use update with copy, so each change keeps the fields it does not touch.
     */
    private val _state = MutableStateFlow(ProfileUiState())
    val state: StateFlow<ProfileUiState> = _state.asStateFlow()

    fun revokeDevice(uuid: String) {
        // A blank uuid returns silently, with no message.
        if (uuid.isBlank()) return
        viewModelScope.launch {
            val result = runCatching { account.revokeDevice(uuid) }
            result.onSuccess {
                // If the session is no longer logged in when the call returns, success changes
                // nothing and shows no message.
                if (_state.value.session.loggedIn) {
                    _state.update {
                        it.copy(
                            deviceRevokeStepUpRequired = false,
                            message = "دستگاه از حساب خارج شد",
                        )
                    }
                    // The state change runs before the reloads, so the step-up flag is already
                    // cleared when they start.
                    loadDevices(true)
                    refreshOverview()
                }
            }.onFailure { error ->
                _state.update {
                    it.copy(message = userMessage(error, "حذف دستگاه انجام نشد"))
                }
            }
        }
    }

    fun updateProfile(request: ProfileUpdateRequest, onSuccess: () -> Unit = {}) {
        // profileSaving is set before the launch, so a second tap during a save returns here.
        if (_state.value.profileSaving) return
        // Only the first failing check sets a message: name, then biography length (321 characters
        // is rejected, 320 passes), then phone.
        if (request.name.trim().isBlank()) {
            _state.update { it.copy(message = "نام نمایشی را وارد کنید") }
            return
        }
        if (request.biography.length > 320) {
            _state.update { it.copy(message = "درباره من باید حداکثر ۳۲۰ کاراکتر باشد") }
            return
        }
        // An empty phone passes without validation.
        if (request.phone.isBlank() || IranianMobile.isValid(request.phone)) {
            _state.update { it.copy(profileSaving = true) }
            viewModelScope.launch {
                runCatching { account.updateProfile(request) }
                    .onSuccess { user ->
                        val overview = _state.value.overview
                        val notice = if (user.biographyStatus == "pending") {
                            "تغییرات ذخیره شد؛ متن درباره من در انتظار تایید ادمین است"
                        } else {
                            "پروفایل ذخیره شد"
                        }
                        _state.update {
                            it.copy(
                                overview = overview?.copy(user = user),
                                profileSaving = false,
                                message = notice,
                            )
                        }
                        refreshOverview()
                        // The callback runs only after success has updated the state; a failure
                        // never calls it.
                        onSuccess()
                    }
                    .onFailure { error ->
                        _state.update {
                            // Clearing profileSaving on failure lets the user retry.
                            it.copy(
                                profileSaving = false,
                                message = userMessage(error, "ذخیره پروفایل انجام نشد"),
                            )
                        }
                    }
            }
        } else {
            _state.update { it.copy(message = "شماره موبایل معتبر ایران وارد کنید") }
        }
    }

}
