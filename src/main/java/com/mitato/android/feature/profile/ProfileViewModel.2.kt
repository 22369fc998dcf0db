/*
 * Holds the profile screen's state in one StateFlow and offers three actions: loading avatar
 * options, refreshing notification counts and quick-connect login. Each action first checks a
 * loading flag and returns early if it is already set. Otherwise it sets the flag, runs a
 * repository call in viewModelScope and writes the outcome back through update. Only avatar
 * loading compares session generations, so a result that arrives after the session changes cannot
 * overwrite the newer session's data.
 */
package com.mitato.android.feature.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mitato.android.core.account.AccountRepository
import com.mitato.android.core.model.AccountOverview
import com.mitato.android.core.network.ApiException
import com.mitato.android.core.network.userMessage
import com.mitato.android.core.notifications.NotificationRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val notifications = NotificationRepository(application.applicationContext)
    private val account = AccountRepository(application.applicationContext)
    /**
     * Only this class writes _state; the UI reads it through the read-only state view.
     */
    private val _state = MutableStateFlow(ProfileUiState())
    val state: StateFlow<ProfileUiState> = _state.asStateFlow()

    fun loadAvatarOptions() {
        // The generation is read when the call starts. Example: a call started at generation 3
        // whose result arrives at generation 4 only clears the loading flag.
        val launchGeneration = _state.value.session.generation
        // A logged-out session or a request already running leaves state unchanged, so repeated
        // calls do not start overlapping requests.
        if (!_state.value.session.loggedIn || _state.value.avatarOptionsLoading) return
        _state.update {
            it.copy(avatarOptionsLoading = true, avatarOptionsError = null)
        }
        viewModelScope.launch {
            val result = runCatching { account.avatarOptions() }
            result.onSuccess { urls ->
                _state.update {
                    // A newer session only gets its loading flag cleared, not the stale options.
                    if (it.session.generation != launchGeneration) {
                        it.copy(avatarOptionsLoading = false)
                    } else {
                        // Takes the overview's user first and falls back to the session user. If
                        // both are null, overview stays null and the fetched URLs are dropped.
                        val user = it.overview?.user ?: it.session.user
                        it.copy(
                            overview = user?.let { current ->
                                (it.overview ?: AccountOverview(current))
                                    .copy(user = current.copy(avatar_options = urls))
                            },
                            avatarOptionsLoading = false,
                        )
                    }
                }
            }
            // For a newer session, the state is returned unchanged, including that session's own
            // loading flag and error.
            result.exceptionOrNull()?.let { error ->
                _state.update {
                    if (it.session.generation != launchGeneration) {
                        it
                    } else {
                        it.copy(
                            avatarOptionsLoading = false,
                            avatarOptionsError = userMessage(error, "دریافت آواتارها انجام نشد"),
                        )
                    }
                }
            }
        }
    }

    fun refreshNotificationCounts() {
        // Uses the same early-return guard as avatar loading but does not check the session
        // generation.
        if (!_state.value.session.loggedIn || _state.value.notificationCountsLoading) return
        _state.update {
            it.copy(notificationCountsLoading = true)
        }
        viewModelScope.launch {
            val result = runCatching { notifications.counts() }
            result.onSuccess { counts ->
                _state.update {
                    it.copy(notificationCounts = counts, notificationCountsLoading = false)
                }
            }
            // A failure only clears the flag, so the previous counts stay visible and no error is
            // recorded.
            result.exceptionOrNull()?.let {
                _state.update {
                    it.copy(notificationCountsLoading = false)
                }
            }
        }
    }

    fun loginWithQuickConnect(credential: String, onSuccess: () -> Unit) {
        // While a login is running, further calls are ignored.
        if (_state.value.authLoading) return
        val clean = credential.trim()
        // An empty or whitespace-only credential sets the error code credential_required without
        // turning on loading or making a network call.
        if (clean.isBlank()) {
            _state.update {
                it.copy(
                    authError = "QR اتصال سریع معتبر نیست",
                    authErrorCode = "credential_required",
                )
            }
            return
        }
        _state.update {
            it.copy(authLoading = true, authError = null, authErrorCode = null)
        }
        viewModelScope.launch {
            val result = runCatching { account.loginWithQuickConnect(clean) }
            result.onSuccess { overview ->
                _state.update {
                    it.copy(overview = overview, authLoading = false, authError = null, authErrorCode = null)
                }
                // The returned overview is stored first, then refreshOverview is called, then the
                // caller's callback runs.
                refreshOverview()
                onSuccess()
            }
            result.exceptionOrNull()?.let { error ->
                _state.update {
                    // authErrorCode comes only from an ApiException; any other error leaves it
                    // null while still setting a message.
                    it.copy(authLoading = false, authError = userMessage(error, "ورود با اتصال سریع انجام نشد"), authErrorCode = (error as? ApiException)?.code)
                }
            }
        }
    }
}
