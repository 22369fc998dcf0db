/*
 * Holds profile screen state and sends privacy and avatar changes to the account repository. On
 * creation it collects the repository's session flow into state and calls refresh for each
 * signed-in emission, turning collection errors into a user message. Both update methods follow
 * the same order: check a saving flag, set it, launch the repository call, then clear the flag and
 * set a message. On success they also put the returned user into the overview and invoke the
 * callback.
 */
package com.mitato.android.feature.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mitato.android.core.account.AccountRepository
import com.mitato.android.core.model.ProfileUpdateRequest
import com.mitato.android.core.network.userMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    private val account: AccountRepository = ServiceLocator.accountRepository(application)
    /**
     * State starts with an empty session and no overview until the session flow emits.
     */
    private val _state = MutableStateFlow(ProfileUiState(session = AccountSessionState()))
    val state: StateFlow<ProfileUiState> = _state

    init {
        viewModelScope.launch {
            account.session()
                .catch { error -> _state.update { it.copy(error = error.userMessage("بارگذاری پروفایل انجام نشد")) } }
                .collect { session ->
                    _state.update { it.copy(session = session) }
                    // Every signed-in emission triggers refresh, so repeated session updates
                    // refresh repeatedly.
                    if (session.signedIn) refresh()
                }
        }
    }

    fun updatePrivacy(
        visibility: String,
        sections: Map<String, Boolean>,
        onSuccess: () -> Unit,
    ) {
        // The overview's user wins over the session user; with neither present the call does
        // nothing.
        val user = _state.value.overview?.user ?: _state.value.session.user ?: return
        // The flag is checked and set before launching, so a second call during a save returns at
        // once.
        if (_state.value.privacySaving) return
        _state.update { it.copy(privacySaving = true) }
        viewModelScope.launch {
            runCatching {
                account.updateProfile(
                    ProfileUpdateRequest(
                        name = user.resolvedName(),
                        // A biography still under review is sent back as the pending text.
                        biography = if (user.biographyStatus == "pending") {
                            // Sending the pending text keeps the update from restoring the old
                            // approved biography.
                            user.biographyPending
                        } else {
                            user.biography
                        },
                        phone = user.phone,
                        telegram = user.telegram,
                        birthJy = user.birthJy,
                        birthJm = user.birthJm,
                        birthJd = user.birthJd,
                        gender = user.gender,
                        profileFieldsVisibility = visibility,
                        profileSectionsVisibility = sections,
                    ),
                )
            }.onSuccess { updated ->
                _state.update {
                    // With a null overview the returned user is dropped, and only the flag and
                    // message change.
                    it.copy(
                        privacySaving = false,
                        overview = it.overview?.copy(user = updated),
                        message = "تنظیمات حریم خصوصی ذخیره شد",
                    )
                }
                // Runs only after the saved user is in state, never on failure.
                onSuccess()
            }.onFailure { error ->
                _state.update { it.copy(privacySaving = false, message = error.userMessage("ذخیره حریم خصوصی انجام نشد")) }
            }
        }
    }

    fun updateAvatar(choice: String, onSuccess: () -> Unit = {}) {
        // A blank choice is ignored without setting the flag or a message.
        if (_state.value.avatarSaving || choice.isBlank()) return
        _state.update { it.copy(avatarSaving = true) }
        viewModelScope.launch {
            runCatching { account.updateAvatar(choice) }
                .onSuccess { updated ->
                    _state.update {
                        it.copy(
                            avatarSaving = false,
                            overview = it.overview?.copy(user = updated),
                            message = "آواتار تغییر کرد",
                        )
                    }
                    onSuccess()
                }
                .onFailure { error ->
                    _state.update { it.copy(avatarSaving = false, message = error.userMessage("تغییر آواتار انجام نشد")) }
                }
        }
    }
}
