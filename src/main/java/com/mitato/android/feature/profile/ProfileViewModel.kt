/*
 * Backs the profile screen by keeping one ProfileUiState in a StateFlow that the UI reads through
 * state. The first session comes from the auth session store's snapshot. Init then subscribes to
 * account session changes, notification changes and app distribution state, merges each into that
 * same state, and starts the first loads. Loaders set a loading flag before launching, so repeated
 * calls are ignored. Overview results are tied to the session generation they were requested
 * under, so late answers from a replaced session are discarded.
 */
package com.mitato.android.feature.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mitato.android.MitatoApplication
import com.mitato.android.core.network.userMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    private val container = (application as MitatoApplication).container
    private val content = container.contentRepository
    private val notifications = container.notificationRepository
    private val account = container.accountRepository

    private val _state = MutableStateFlow(ProfileUiState(session = container.authSessionStore.snapshot()))
    private var listSearchJob: Job? = null
    private var listSearchGeneration = 0L
    val state: StateFlow<ProfileUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // collectLatest cancels an unfinished reset when a newer session arrives. The previous
            // session is read first so resetSessionState can compare the old session with the new
            // one.
            account.session.collectLatest { session ->
                val previous = _state.value.session
                _state.value = resetSessionState(
                    state = _state.value,
                    previousSession = previous,
                    newSession = session,
                )
                // Runs after the state reset, and only when the new session is logged out.
                if (!session.loggedIn) resetGooglePlayBillingStore()
            }
        }
        viewModelScope.launch {
            notifications.changes.collectLatest {
                refreshNotificationCounts()
            }
        }
        // Skipped when the initial snapshot is logged out; refreshOverview repeats the check
        // anyway.
        if (_state.value.session.loggedIn) refreshOverview()
        loadAuthAppearance()
        viewModelScope.launch {
            container.appDistributionRepository.state.collectLatest { distribution ->
                _state.update { it.copy(appDistribution = distribution) }
            }
        }
        loadAppDistribution()
    }

    val currentDeviceUuid: String get() = account.currentDeviceUuid()

    fun loadAppDistribution(force: Boolean = false) {
        // Nothing is returned here; the refreshed value reaches the UI through the distribution
        // state collected in init.
        viewModelScope.launch(Dispatchers.IO) {
            container.appDistributionRepository.refresh(force)
        }
    }

    fun loadAuthAppearance(force: Boolean = false) {
        val current = _state.value
        // Version 1 or lower means only the built-in appearance is present.
        val shouldLoad = force || current.authAppearance.version <= 1
        // The loading flag is set before the coroutine starts, so a second call made meanwhile
        // returns here instead of fetching twice.
        if (!shouldLoad || current.authAppearanceLoading) return
        _state.update { it.copy(authAppearanceLoading = true) }
        viewModelScope.launch {
            runCatching { account.authAppearance() }
                .onSuccess { payload ->
                    _state.update { it.copy(authAppearance = payload, authAppearanceLoading = false) }
                }
                .onFailure {
                    // On failure the old appearance stays, so while its version is 1 or lower a
                    // later call without force still retries.
                    _state.update { it.copy(authAppearanceLoading = false) }
                }
        }
    }

    fun refreshOverview() {
        // Notification counts refresh even when the overview fetch below is skipped.
        refreshNotificationCounts()
        if (!_state.value.session.loggedIn || _state.value.overviewLoading) return
        val snapshot = _state.value.session.generation
        _state.update { it.copy(overviewLoading = true, overviewError = null) }
        viewModelScope.launch {
            runCatching { account.refreshOverview() }
                .onSuccess { overview ->
                    // Results for an older session generation are dropped.
                    _state.update { state ->
                        if (state.session.generation != snapshot) {
                            state
                        } else {
                            state.copy(
                                overview = overview,
                                overviewLoading = false,
                                overviewError = null,
                            )
                        }
                    }
                }
                .onFailure { error ->
                    _state.update { state ->
                        if (state.session.generation != snapshot) {
                            state
                        } else {
                            state.copy(
                                overviewLoading = false,
                                overviewError = error.userMessage("دریافت اطلاعات حساب انجام نشد"),
                            )
                        }
                    }
                }
        }
    }

}
