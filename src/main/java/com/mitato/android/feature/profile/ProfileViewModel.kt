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
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mitato.android.MitatoApplication
import com.mitato.android.core.account.IranianMobile
import com.mitato.android.core.auth.AuthSession
import com.mitato.android.core.model.AccountOverview
import com.mitato.android.core.model.ProfileUpdateRequest
import com.mitato.android.core.model.TitleCard
import com.mitato.android.core.model.UserListDraft
import com.mitato.android.core.model.UserListSummary
import com.mitato.android.core.network.ApiException
import com.mitato.android.core.network.userMessage
import com.mitato.android.core.notifications.NotificationChange
import com.mitato.android.core.release.DistributionState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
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
            // session is read first so onSessionChanged can compare the old session with the new
            // one.
            account.session.collectLatest { session ->
                onSessionChanged(session)
            }
        }
        viewModelScope.launch {
            notifications.changes.collectLatest { change ->
                onNotificationChange(change)
            }
        }
        // Skipped when the initial snapshot is logged out; refreshOverview repeats the check
        // anyway.
        if (_state.value.session.loggedIn) refreshOverview()
        loadAuthAppearance()
        viewModelScope.launch {
            container.appDistributionRepository.state.collectLatest { distribution ->
                onDistributionState(distribution)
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

    /*
     * Holds the profile screen's state in one StateFlow and offers three actions: loading avatar
     * options, refreshing notification counts and quick-connect login. Each action first checks a
     * loading flag and returns early if it is already set. Otherwise it sets the flag, runs a
     * repository call in viewModelScope and writes the outcome back through update. Only avatar
     * loading compares session generations, so a result that arrives after the session changes cannot
     * overwrite the newer session's data.
     */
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
                                    .copy(user = current.copy(avatarOptions = urls))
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
                            avatarOptionsError = error.userMessage("دریافت آواتارها انجام نشد"),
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
                    it.copy(authLoading = false, authError = error.userMessage("ورود با اتصال سریع انجام نشد"), authErrorCode = (error as? ApiException)?.code)
                }
            }
        }
    }

    /*
     * Drives the profile screen's account actions: creating a quick-connect ticket, approving a TV
     * pairing, and signing in. Each public method first checks the current ProfileUiState. It then
     * sets a loading flag and clears the old error synchronously. Next it launches a coroutine on
     * viewModelScope that calls the account repository and writes either the result or a user-facing
     * error back into the same state. The loading flags also act as guards, so a second call made
     * while a request is in flight returns without effect.
     */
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
                            message = "اتصال $deviceName تأیید شد",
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

    /*
     * Checks sign-up input in a fixed order and stops at the first failure, which it reports as a
     * message plus a stable error code in the UI state. Only when every check passes does it mark
     * loading and call the account repository from viewModelScope. On success it stores the returned
     * overview, clears the error and calls refreshOverview and then the caller's callback. On failure
     * it clears loading and records the error.
     */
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
                account.register(email.trim(), password, name, u, p)
            }
                .onSuccess { ov ->
                    _state.update { it.copy(authLoading = false, overview = ov, authError = null, authErrorCode = null) }
                    refreshOverview()
                    onSuccess()
                }
                .onFailure { e ->
                    _state.update {
                        it.copy(
                            authLoading = false,
                            authError = e.userMessage("ساخت حساب انجام نشد"),
                            authErrorCode = (e as? ApiException)?.code,
                        )
                    }
                }
        }
    }

    /*
     * Runs a two-step email verification flow for a profile screen and exposes its progress as a
     * single state flow. requestEmailVerification asks the account repository for a challenge and
     * stores its id, target email and resend deadline. confirmEmailVerification then sends that stored
     * id with a six-digit code. Both methods share the authLoading flag to block overlapping requests,
     * and both report failures through authError and authErrorCode. Callers learn each outcome through
     * callbacks, which run only after the state has been updated.
     */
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
                                emailVerificationDestination = email,
                                emailVerificationResendAfter = 0,
                                emailVerificationResendDeadlineMillis = 0L,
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
                                emailVerificationDestination = email,
                                emailVerificationResendAfter = challenge.resendAfter,
                                emailVerificationResendDeadlineMillis =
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
                            emailVerificationResendDeadlineMillis = 0L,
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

    /*
     * Drives a two-step password reset for a profile screen: requestPasswordReset sends an identifier
     * and stores the returned challenge id, then verifyPasswordReset submits a six-digit code against
     * that id. Both methods share one ProfileUiState flow, validate input synchronously, skip work
     * while authLoading is set, and run the repository call in viewModelScope. Callers must request
     * before verifying, because verification needs the stored challenge id.
     */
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
                passwordResetVerified = false,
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
                            passwordResetVerified = true,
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

    /*
     * Drives the profile screen's password-reset commit and sign-out actions, publishing progress and
     * errors through one ProfileUiState flow. Each action checks the current state, sets a loading
     * flag, runs the repository call in viewModelScope, then writes the outcome back with update. The
     * reset commit needs an earlier verification step to have stored a challenge id and set
     * passwordResetVerified, and it clears both once the server call returns.
     */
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
                it.copy(authError = "ابتدا کد بازیابی را تأیید کنید", authErrorCode = "challenge_required")
            }
            return
        }
        if (password.length < 8) {
            _state.update {
                it.copy(authError = "رمز عبور باید حداقل ۸ کاراکتر باشد", authErrorCode = "weak_password")
            }
            return
        }
        // Checked after validation, so a second tap during a running commit still sees validation
        // errors but never starts a second request.
        if (current.authLoading) return

        _state.update { it.copy(authLoading = true, authError = null, authErrorCode = null) }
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
                        authError = null,
                        authErrorCode = null,
                        passwordResetChallengeId = "",
                        passwordResetVerified = false,
                    )
                }
                if (ok) onSuccess()
            }.onFailure { e ->
                val msg = e.userMessage("تغییر رمز عبور انجام نشد")
                // Stays null for failures that are not ApiException.
                val errorCode = (e as? ApiException)?.code
                _state.update { it.copy(authLoading = false, authError = msg, authErrorCode = errorCode) }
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
                    // Skipped on failure, where the message is kept in message instead.
                    onDone()
                }
                .onFailure { e ->
                    _state.update {
                        it.copy(
                            logoutAllLoading = false,
                            message = e.userMessage("خروج از همه دستگاه‌ها انجام نشد"),
                        )
                    }
                }
        }
    }

    /*
     * Keeps the profile screen's favorites and comments lists in one observable state and fills them
     * page by page from the account repository. Each public method reads a snapshot of the state. It
     * returns early when the user is logged out or a load is already running, sets a loading flag, and
     * launches a coroutine. That coroutine writes the success or failure back through an atomic
     * update. Favorites results are applied only while the session generation still matches the one
     * captured when the call began.
     */
    fun loadFavorites(force: Boolean = false) {
        val snapshot = _state.value
        // A logged-out session or any favorites load in flight makes the call a no-op, so two
        // favorites requests never overlap.
        if (!snapshot.session.loggedIn || snapshot.favoritesLoading || snapshot.favoritesLoadingMore) return
        // Without force, an already loaded list is kept; force=true fetches page 1 again and
        // replaces the list.
        if (!force && snapshot.favoritesLoaded) return

        _state.update {
            it.copy(
                favoritesLoading = true,
                favoritesError = null,
            )
        }
        viewModelScope.launch {
            runCatching { account.favorites(page = 1) }
                .onSuccess { (items, meta) ->
                    _state.update { current ->
                        // Results from an earlier session are dropped.
                        if (current.session.generation != snapshot.session.generation) return@update current
                        // Duplicate ids within the page collapse to their first occurrence.
                        val favorites = items.distinctBy { it.id }
                        current.copy(
                            favoritesLoading = false,
                            favoritesLoaded = true,
                            favorites = favorites,
                            favoritesPage = meta.page,
                            favoritesEndReached = meta.page >= meta.pages,
                            favoritesError = null,
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        // A failure from an earlier session also leaves the state untouched, so
                        // its error never shows under the current session.
                        if (it.session.generation != snapshot.session.generation) return@update it
                        it.copy(
                            favoritesLoading = false,
                            favoritesError = error.userMessage("دریافت ذخیره‌شده‌ها انجام نشد"),
                        )
                    }
                }
        }
    }

    fun loadMoreFavorites() {
        val snapshot = _state.value
        // Paging needs a loaded first page and stops once the end is reached, so page numbers
        // always continue from favoritesPage.
        if (!snapshot.session.loggedIn || !snapshot.favoritesLoaded || snapshot.favoritesLoading || snapshot.favoritesLoadingMore || snapshot.favoritesEndReached) return
        // The next page comes from the snapshot, e.g. favoritesPage 2 requests page 3.
        val page = snapshot.favoritesPage + 1
        _state.update { it.copy(favoritesLoadingMore = true) }
        viewModelScope.launch {
            runCatching { account.favorites(page = page) }
                .onSuccess { (items, meta) ->
                    _state.update { current ->
                        if (current.session.generation != snapshot.session.generation) return@update current
                        // New items are appended and deduplicated across the whole list, so an
                        // item already shown from an earlier page keeps its first position.
                        current.copy(
                            favoritesLoadingMore = false,
                            favorites = (current.favorites + items).distinctBy { it.id },
                            favoritesPage = meta.page,
                            favoritesEndReached = meta.page >= meta.pages,
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        if (it.session.generation != snapshot.session.generation) return@update it
                        // A paging error goes to message, leaving favoritesError and the
                        // already loaded items unchanged.
                        it.copy(
                            favoritesLoadingMore = false,
                            message = error.userMessage("دریافت ادامه ذخیره‌شده‌ها انجام نشد"),
                        )
                    }
                }
        }
    }

    /**
     * Loads the titles the signed-in user liked, once. The account API lists no likes: the user's
     * own public profile (users/{id}) carries them in its previews, whatever the privacy switches say.
     */
    fun loadLikes() {
        val snapshot = _state.value
        val userId = snapshot.session.user?.id ?: return
        if (!snapshot.session.loggedIn || snapshot.likesLoading || snapshot.likesLoaded) return
        _state.update { it.copy(likesLoading = true) }
        viewModelScope.launch {
            runCatching { content.publicUserProfile(userId).previews.likes }
                .onSuccess { likes ->
                    _state.update { current ->
                        if (current.session.generation != snapshot.session.generation) return@update current
                        current.copy(likesLoading = false, likesLoaded = true, likes = likes.distinctBy { it.id })
                    }
                }
                .onFailure { error ->
                    _state.update {
                        if (it.session.generation != snapshot.session.generation) return@update it
                        it.copy(likesLoading = false, message = error.userMessage("دریافت پسندیده‌ها انجام نشد"))
                    }
                }
        }
    }

    fun loadComments(force: Boolean = false) {
        val snapshot = _state.value
        // Same guard as for favorites: a logged-out session or a comments load in flight returns
        // at once.
        if (!snapshot.session.loggedIn || snapshot.commentsLoading || snapshot.commentsLoadingMore) return
        if (!force && snapshot.commentsLoaded) return

        _state.update {
            it.copy(
                commentsLoading = true,
                commentsError = null,
            )
        }
        viewModelScope.launch {
            runCatching { account.comments(page = 1) }
                .onSuccess { (items, meta) ->
                    _state.update { current ->
                        val comments = items
                            .distinctBy { it.id }
                        // Page 1 replaces the comments list and marks it loaded;
                        // commentsEndReached uses the same page-against-pages test.
                        current.copy(
                            commentsLoading = false,
                            commentsLoaded = true,
                            comments = comments,
                            commentsPage = meta.page,
                            commentsEndReached = meta.page >= meta.pages,
                            commentsError = null,
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        // On failure only the flag and error change, so any previously loaded
                        // comments stay visible.
                        it.copy(
                            commentsLoading = false,
                            commentsError = error.userMessage("دریافت دیدگاه‌ها انجام نشد"),
                        )
                    }
                }
        }
    }

    /*
     * ProfileViewModel fetches a logged-in user's comments and lists page by page through
     * AccountRepository and merges the results into a single ProfileUiState held in a
     * MutableStateFlow. Each loader reads a snapshot and returns early if any guard flag is set. It
     * then sets a loading flag synchronously and launches a coroutine in viewModelScope, whose success
     * or failure branch clears that flag again. loadMoreLists can only proceed after a successful
     * loadLists has set listsLoaded.
     */
    fun loadMoreComments() {
        val snapshot = _state.value
        // Setting commentsLoadingMore before the launch makes this guard drop repeated calls while
        // a page is in flight.
        if (!snapshot.session.loggedIn || !snapshot.commentsLoaded || snapshot.commentsLoading || snapshot.commentsLoadingMore || snapshot.commentsEndReached) return
        // With commentsPage at 2, this requests page 3.
        val nextPage = snapshot.commentsPage + 1
        _state.update { it.copy(commentsLoadingMore = true) }
        viewModelScope.launch {
            // On success the new page is appended and distinctBy keeps the first copy of each id,
            // so items that shift between pages are not duplicated. The end is reached when the
            // returned page is at least pages, for example page 3 of 3.
            runCatching { account.comments(page = nextPage) }
                .onSuccess { (comments, pagination) ->
                    _state.update { current ->
                        current.copy(
                            comments = (current.comments + comments).distinctBy { it.id },
                            commentsPage = pagination.page,
                            commentsEndReached = pagination.page >= pagination.pages,
                            commentsLoadingMore = false,
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        // commentsPage is left unchanged on failure, so the next call retries the
                        // same page. The error goes to the shared message.
                        it.copy(
                            commentsLoadingMore = false,
                            message = error.userMessage("دریافت ادامه دیدگاه‌ها انجام نشد"),
                        )
                    }
                }
        }
    }

    fun loadLists(force: Boolean = false) {
        val snapshot = _state.value
        // force only skips the listsLoaded check. A load that is already running still blocks this
        // call.
        if (!snapshot.session.loggedIn || snapshot.listsLoading || snapshot.listsLoadingMore || (!force && snapshot.listsLoaded)) return
        // Clearing listsError hides a stale message while the retry runs.
        _state.update { it.copy(listsLoading = true, listsError = null) }
        viewModelScope.launch {
            // This always fetches page 1 and replaces the lists instead of appending, which resets
            // listsPage and listsEndReached.
            runCatching { account.userLists(page = 1) }
                .onSuccess { (lists, pagination) ->
                    _state.update {
                        it.copy(
                            lists = lists.distinctBy { list -> list.id },
                            listsPage = pagination.page,
                            listsEndReached = pagination.page >= pagination.pages,
                            listsLoaded = true,
                            listsLoading = false,
                            listsError = null,
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        // listsLoaded keeps its previous value on failure, so after a failed first
                        // load loadMoreLists stays blocked until a later successful loadLists.
                        it.copy(
                            listsLoading = false,
                            listsError = error.userMessage("دریافت لیست‌ها انجام نشد"),
                        )
                    }
                }
        }
    }

    fun loadMoreLists() {
        val snapshot = _state.value
        // This uses the same guard pattern as loadMoreComments, with listsLoadingMore as the
        // in-flight flag.
        if (!snapshot.session.loggedIn || !snapshot.listsLoaded || snapshot.listsLoading || snapshot.listsLoadingMore || snapshot.listsEndReached) return
        val nextPage = snapshot.listsPage + 1
        _state.update { it.copy(listsLoadingMore = true) }
        viewModelScope.launch {
            runCatching { account.userLists(page = nextPage) }
                .onSuccess { (lists, pagination) ->
                    _state.update {
                        it.copy(
                            lists = (it.lists + lists).distinctBy { list -> list.id },
                            listsPage = pagination.page,
                            listsEndReached = pagination.page >= pagination.pages,
                            listsLoadingMore = false,
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        // Unlike loadLists, a failure here reports through message rather
                        // than listsError and leaves listsPage unchanged.
                        it.copy(
                            listsLoadingMore = false,
                            message = error.userMessage("دریافت ادامه لیست‌ها انجام نشد"),
                        )
                    }
                }
        }
    }

    /*
     * Keeps the profile screen's state in one StateFlow and drives two async flows through the account
     * repository: loading one user list, and building and creating a new list from a draft. Every
     * change goes through an atomic update that copies ProfileUiState. Draft edits are ignored while
     * listMutating is true, so the request submits the draft as it was captured. The session
     * generation is checked before a create result is applied.
     */
    /**
     * Returns early for non-positive ids, when logged out, or when a load is already running.
     * Without force it also returns when that id is already selected. For example, with list 7
     * selected, loadList(7) does nothing and loadList(7, force = true) reloads it.
     */
    fun loadList(id: Int, force: Boolean = false) {
        if (id <= 0) return
        val current = _state.value
        if (!current.session.loggedIn || current.selectedListLoading) return
        if (!force && current.selectedList?.id == id) return
        _state.update {
            // Keeps the current selection only when its id matches, so another list's detail is
            // not shown while this one loads.
            it.copy(
                selectedList = it.selectedList?.takeIf { item -> item.id == id },
                selectedListLoading = true, selectedListError = null,
            )
        }
        viewModelScope.launch {
            runCatching { account.userList(id) }
                .onSuccess { detail ->
                    _state.update {
                        it.copy(selectedList = detail, selectedListLoading = false, selectedListError = null)
                    }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            selectedListLoading = false,
                            selectedListError = error.userMessage("دریافت لیست انجام نشد"),
                        )
                    }
                }
        }
    }

    fun beginCreateList() {
        clearListSearch()
        // A fresh UserListDraft replaces any earlier draft, so an unfinished draft is discarded.
        _state.update { it.copy(listDraft = UserListDraft(), listDraftError = null) }
    }
    fun updateDraftTitle(title: String) {
        if (_state.value.listMutating) return
        _state.update { state ->
            state.copy(listDraft = state.listDraft.copy(title = title), listDraftError = null)
        }
    }
    fun updateDraftVisibility(visibility: String) {
        // Only "public" and "private" are accepted; any other value leaves the draft unchanged.
        if (!_state.value.listMutating && visibility in listOf("public", "private")) {
            _state.update {
                it.copy(listDraft = it.listDraft.copy(visibility = visibility), listDraftError = null)
            }
        }
    }
    fun selectDraftItems() {
        // The selecting step opens only while the draft title has no validation error.
        if (!_state.value.listMutating && _state.value.listDraft.titleError == null) {
            _state.update { it.copy(listDraft = it.listDraft.copy(selectingItems = true), listDraftError = null) }
        }
    }
    fun editDraftName() {
            if (!_state.value.listMutating) {
                _state.update { it.copy(listDraft = it.listDraft.copy(selectingItems = false)) }
            }
    }
    fun toggleDraftItem(item: TitleCard) {
            if (!_state.value.listMutating) {
                _state.update { state -> state.copy(listDraft = state.listDraft.toggle(item), listDraftError = null) }
            }
    }

    fun createList(onSuccess: (UserListSummary) -> Unit) {
        val state = _state.value
        val draft = state.listDraft
        // A create request is sent only when none is in flight, the user is logged in, and the
        // draft reports canSubmit.
        if (state.listMutating || !state.session.loggedIn || !draft.canSubmit) return
        // Captured before launching, so it can be compared with the generation current when the
        // response arrives.
        val generation = state.session.generation
        _state.update { it.copy(listMutating = true, listDraftError = null) }
        viewModelScope.launch {
            try {
                val summary = account.createUserList(draft.title, draft.visibility, draft.itemIds)
                // Drop the result when the session changed while the request was running.
                if (_state.value.session.generation != generation) return@launch
                clearListSearch()
                // Resets the draft, sets listsLoaded to false, and clears listMutating before the
                // forced reload and the success callback run.
                _state.update {
                    it.copy(
                        listsLoaded = false, listMutating = false, listDraft = UserListDraft(),
                        message = "لیست ساخته شد",
                    )
                }
                loadLists(force = true)
                refreshOverview()
                onSuccess(summary)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // An error that arrives after the session generation has changed produces no
                // message.
                if (_state.value.session.generation == generation) {
                    _state.update {
                        it.copy(
                            listMutating = false, listDraftError = error.userMessage(
                                "ساخت لیست انجام نشد؛ دوباره تلاش کنید",
                            ),
                        )
                    }
                }
            }
        }
    }

    /*
     * Runs the profile screen's list edits through AccountRepository and exposes their progress in one
     * StateFlow of ProfileUiState. Each action checks the listMutating flag and its ids, sets the
     * flag, then launches a repository call in viewModelScope wrapped in runCatching. On success it
     * updates the state, forces a list reload and, where given, calls the caller's callback. On
     * failure it stores a message built from the error, with a fixed fallback text.
     */
    fun updateList(
        id: Int,
        title: String,
        visibility: String,
        onSuccess: () -> Unit,
    ) {
        val targetId = id
        val trimmedTitle = title.trim()
        // listMutating allows only one list change at a time, so a tap during a running call
        // returns without effect; ids of zero or less and titles that are blank once trimmed are
        // also ignored.
        if (_state.value.listMutating || targetId <= 0 || trimmedTitle.isBlank()) return
        _state.update {
            it.copy(
                listMutating = true,
            )
        }
        viewModelScope.launch {
            runCatching {
                account.updateUserList(
                    id = targetId,
                    title = trimmedTitle,
                    visibility = visibility,
                )
            }.onSuccess { updatedList ->
                _state.update {
                    it.copy(
                        // Keep the loaded items of the open list; the update response replaces only its metadata.
                        selectedList = it.selectedList?.let { selected -> if (selected.id == targetId) updatedList.copy(items = selected.items) else selected },
                        listMutating = false,
                        message = "لیست به‌روزرسانی شد",
                    )
                }
                // The forced reload runs only after a successful save, and onSuccess runs only
                // after that reload call.
                loadLists(force = true)
                onSuccess()
            }.onFailure { error ->
                _state.update { it.copy(listMutating = false, message = error.userMessage("ذخیره لیست انجام نشد")) }
            }
        }
    }

    fun deleteList(
        id: Int,
        onSuccess: () -> Unit = {},
    ) {
        val targetId = id
        // Same single-flight and positive-id guard as updateList; a rejected call never invokes
        // onSuccess.
        if (_state.value.listMutating || targetId <= 0) return
        _state.update {
            it.copy(
                listMutating = true,
            )
        }
        viewModelScope.launch {
            runCatching { account.deleteUserList(targetId) }
                .onSuccess {
                    _state.update {
                        it.copy(
                            selectedList = null,
                            listMutating = false,
                            message = "لیست حذف شد",
                        )
                    }
                    loadLists(force = true)
                    // After a delete, refreshOverview runs as well as the list reload, which
                    // updateList does not do.
                    refreshOverview()
                    onSuccess()
                }
                .onFailure { error ->
                    _state.update { it.copy(listMutating = false, message = error.userMessage("حذف لیست انجام نشد")) }
                }
        }
    }

    fun addListItem(
        listId: Int,
        postId: Int,
    ) {
        // Adding and removing an item share one path; the add flag chooses which repository call
        // is made.
        mutateListItem(
            listId = listId,
            postId = postId,
            add = true,
        )
    }

    fun removeListItem(
        listId: Int,
        postId: Int,
    ) {
        mutateListItem(
            listId = listId,
            postId = postId,
            add = false,
        )
    }

    private fun mutateListItem(
        listId: Int,
        postId: Int,
        add: Boolean,
    ) {
        val targetListId = listId
        val targetPostId = postId
        // Both the list id and the post id must be positive, otherwise nothing is sent.
        if (_state.value.listMutating || targetListId <= 0 || targetPostId <= 0) return
        _state.update {
            it.copy(
                listMutating = true,
            )
        }
        viewModelScope.launch {
            // Failures are caught here and shown as a message instead of propagating.
            val result = runCatching {
                if (add) {
                    account.addUserListItem(targetListId, targetPostId)
                } else {
                    account.removeUserListItem(targetListId, targetPostId)
                }
            }
            if (result.isSuccess) {
                _state.update { it.copy(message = if (add) "به لیست اضافه شد" else "از لیست حذف شد") }
                // Reloads happen only on success; after a failure the list and the overview stay as they
                // were.
                loadList(targetListId, true)
                // The change also affects the overview of all lists, so reload it too.
                loadLists(true)
            }
            result.onFailure { error ->
                _state.update {
                    it.copy(
                        message = error.userMessage(
                            if (add) "افزودن به لیست انجام نشد"
                            else "حذف از لیست انجام نشد"
                        )
                    )
                }
            }
            // This runs after either outcome, so listMutating is cleared both on success and
            // on failure; the branches above only set the message.
            _state.update { current -> current.copy(listMutating = false) }
        }
    }

    /*
     * Holds the profile screen's state in one StateFlow and feeds two separate flows into it. One is a
     * debounced search that fills a short list of content cards. The other loads the first page of
     * cloud watch progress for a logged-in session. Search calls share a generation counter and a
     * single job, so each new query or clear cancels earlier work and lets late results be ignored.
     * Progress loading is guarded by loading and loaded flags, so repeated calls do not overlap unless
     * forced.
     */
    fun searchListItems(query: String) {
        val q = query.trim()
        // The counter is bumped before the job is cancelled, so even a job whose network call has
        // already returned will discard its result.
        val generation = ++listSearchGeneration
        listSearchJob?.cancel()
        _state.update {
            it.copy(
                listSearchQuery = query,
                listSearchResults = emptyList(),
                listSearchError = null,
            )
        }
        // Queries shorter than two characters after trimming, such as " a ", only reset the state
        // and start no request.
        if (q.length < 2) {
            _state.update { it.copy(listSearchLoading = false, listSearchResults = emptyList()) }
            return
        }
        _state.update { it.copy(listSearchLoading = true) }
        listSearchJob = viewModelScope.launch {
            // Waits 180 ms before searching, so fast typing cancels earlier jobs before they reach
            // the network.
            delay(180)
            runCatching { content.search(q, type = "all", page = 1, limit = 8) }
                .onSuccess { payload ->
                    // Drop results of a search that was superseded or whose query has changed since.
                    if (generation != listSearchGeneration || _state.value.listSearchQuery.trim() != q) return@launch
                    // Merges the items of all sections, keeps only those with a card, drops
                    // repeated card ids and caps the list at eight. For example, two sections that
                    // both hold card 5 yield one entry.
                    val cards = payload.sections
                        .flatMap { it.items }
                        .mapNotNull { it.card }
                        .distinctBy { it.id }
                        .take(8)
                    _state.update { it.copy(listSearchLoading = false, listSearchResults = cards, listSearchError = null) }
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    // A failure from an outdated search leaves the newer search's state untouched.
                    if (generation != listSearchGeneration) return@onFailure
                    _state.update {
                        it.copy(listSearchLoading = false, listSearchError = error.userMessage("جستجوی فیلم و سریال انجام نشد"))
                    }
                }
        }
    }

    fun clearListSearch() {
        // Clearing also advances the generation, so a pending search cannot refill the results
        // afterwards.
        listSearchGeneration++
        listSearchJob?.cancel()
        listSearchJob = null
        _state.update {
            it.copy(
                listSearchLoading = false,
                listSearchQuery = "",
                listSearchResults = emptyList(),
                listSearchError = null,
            )
        }
    }

    fun loadProgress(force: Boolean = false) {
        val current = _state.value
        // Does nothing while logged out or while any progress load is already running.
        if (!current.session.loggedIn || current.progressLoading || current.progressLoadingMore) return
        // Once progress has loaded, only a forced call fetches it again.
        if (!force && current.progressLoaded) return

        _state.update { it.copy(progressLoading = true, progressError = null) }
        viewModelScope.launch {
            runCatching { account.cloudProgress(page = 1) }
                .onSuccess { (items, meta) ->
                    _state.update {
                        // Items are deduplicated by content id plus media key. Two items for
                        // content 7 with the same media key collapse to one, while different media
                        // keys for content 7 both stay.
                        it.copy(
                            cloudProgress = items.distinctBy { item -> "${item.content.id}:${item.progress.mediaKey}" },
                            progressPage = meta.page,
                            progressEndReached = meta.page >= meta.pages,
                            progressLoading = false,
                            progressLoaded = true,
                            progressError = null,
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            progressLoading = false,
                            progressError = error.userMessage("دریافت ادامه تماشا انجام نشد"),
                        )
                    }
                }
        }
    }

    /*
     * Keeps the signed-in user's watch progress and viewing history as paged lists in a single
     * observable state, loading them from the account repository. Every load reads the current state,
     * returns early if a load is running, the user is signed out or the end is reached, sets a loading
     * flag, then fetches in viewModelScope. Successful pages are merged with duplicates dropped.
     * Failures clear the flag and set an error or message.
     */
    fun loadMoreProgress() {
        val current = _state.value
        // Only runs after a first progress load has set progressLoaded, and never while another
        // progress request is running.
        if (!current.session.loggedIn || !current.progressLoaded || current.progressLoading || current.progressLoadingMore || current.progressEndReached) return
        val nextPage = current.progressPage + 1
        // The flag is set before launching, so a second call before the result arrives hits the
        // guard and returns.
        _state.update { it.copy(progressLoadingMore = true) }
        viewModelScope.launch {
            // distinctBy keeps the first occurrence, so an item already listed wins over a
            // repeated one from the new page. On failure progressPage is unchanged, so the next
            // call asks for the same page again.
            runCatching { account.cloudProgress(nextPage) }
                .onSuccess { (items, meta) ->
                    _state.update { next ->
                        next.copy(
                            progressLoadingMore = false,
                            // Items are unique per content id and media key
                            cloudProgress = (next.cloudProgress + items).distinctBy { "${it.content.id}:${it.progress.mediaKey}" },
                            progressPage = meta.page,
                            progressEndReached = meta.page >= meta.pages,
                        )
                    }
                }
                .onFailure { e -> _state.update { it.copy(progressLoadingMore = false, message = e.userMessage("دریافت ادامه فهرست تماشا انجام نشد")) } }
        }
    }

    fun loadHistory(force: Boolean = false) {
        val current = _state.value
        // With force, a loaded history is fetched again from page 1, but not while a page is
        // loading.
        if (!current.session.loggedIn || current.historyLoading || current.historyLoadingMore || (!force && current.historyLoaded)) return
        _state.update { it.copy(historyLoading = true, historyError = null) }
        viewModelScope.launch {
            // The first page replaces the list instead of appending; meta.page 3 of pages 3 marks
            // the end.
            runCatching { account.history(page = 1) }
                .onSuccess { (items, meta) ->
                    _state.update {
                        it.copy(
                            historyLoading = false,
                            history = items.distinctBy { item -> "${item.content.id}:${item.history.mediaKey}" },
                            historyPage = meta.page,
                            historyEndReached = meta.page >= meta.pages,
                            historyLoaded = true,
                            historyError = null,
                        )
                    }
                }
                .onFailure { e -> _state.update { it.copy(historyLoading = false, historyError = e.userMessage("دریافت تاریخچه انجام نشد")) } }
        }
    }

    fun loadMoreHistory() {
        val current = _state.value
        // Failures here set message, not historyError, so a list already shown stays on screen.
        if (!current.session.loggedIn || !current.historyLoaded || current.historyLoading || current.historyLoadingMore || current.historyEndReached) return
        val nextPage = current.historyPage + 1
        _state.update { it.copy(historyLoadingMore = true) }
        viewModelScope.launch {
            runCatching { account.history(nextPage) }
                .onSuccess { (items, meta) ->
                    _state.update { next ->
                        next.copy(
                            historyLoadingMore = false,
                            history = (next.history + items).distinctBy { "${it.content.id}:${it.history.mediaKey}" },
                            historyPage = meta.page,
                            historyEndReached = meta.page >= meta.pages,
                        )
                    }
                }
                .onFailure { e -> _state.update { it.copy(historyLoadingMore = false, message = e.userMessage("دریافت ادامه تاریخچه انجام نشد")) } }
        }
    }

    /*
     * Keeps the profile screen's state in one MutableStateFlow and runs account operations from
     * AccountRepository in viewModelScope coroutines. Each action checks a busy flag in the current
     * state, sets it, and launches the repository call. When the call finishes, the action clears the
     * flag and writes either the new data or a message text from userMessage with a fallback. Clearing
     * history and clearing progress share the dataClearing flag, so only one clear runs at a time.
     */
    fun clearHistory() {
        // Because both clear actions check dataClearing, a second tap on either one is ignored
        // while a clear is still running.
        if (_state.value.dataClearing) return
        _state.update {
            it.copy(dataClearing = true)
        }
        viewModelScope.launch {
            runCatching { account.clearHistory() }
                .onSuccess {
                    // Marking the list loaded and its end reached makes the empty list read as
                    // complete rather than still pending.
                    _state.update { state ->
                        state.copy(
                            history = emptyList(),
                            historyLoaded = true,
                            historyEndReached = true,
                            dataClearing = false,
                            message = "تاریخچه تماشا پاک شد"
                        )
                    }
                    refreshOverview()
                }
                .onFailure { throwable ->
                    _state.update {
                        it.copy(
                            dataClearing = false,
                            message = throwable.userMessage("پاک کردن تاریخچه انجام نشد")
                        )
                    }
                }
        }
    }

    fun clearProgress() {
        if (_state.value.dataClearing) return
        _state.update {
            it.copy(dataClearing = true)
        }
        viewModelScope.launch {
            runCatching { account.clearProgress() }
                .onSuccess {
                    // Same pattern as the history clear, applied to the continue-watching list.
                    _state.update { state ->
                        state.copy(
                            cloudProgress = emptyList(),
                            progressLoaded = true,
                            progressEndReached = true,
                            dataClearing = false,
                            message = "ادامه تماشا پاک شد"
                        )
                    }
                    refreshOverview()
                }
                .onFailure { throwable ->
                    _state.update {
                        it.copy(
                            dataClearing = false,
                            message = throwable.userMessage("پاک کردن ادامه تماشا انجام نشد")
                        )
                    }
                }
        }
    }

    fun loadDevices(force: Boolean = false) {
        // Returns early when logged out, already loading, or already loaded. For example,
        // loadDevices() after a success does nothing, while loadDevices(force = true) fetches
        // again.
        if (
            !_state.value.session.loggedIn ||
            _state.value.devicesLoading ||
            (!force && _state.value.devicesLoaded)
        ) return

        // Clears any earlier error so a retry doesn't show a stale message while loading.
        _state.update {
            it.copy(
                devicesLoading = true,
                devicesError = null
            )
        }
        viewModelScope.launch {
            runCatching { account.devices() }
                .onSuccess { devices ->
                    _state.update {
                        it.copy(
                            devicesLoading = false,
                            devices = devices,
                            devicesLoaded = true,
                            devicesError = null
                        )
                    }
                }
                .onFailure { throwable ->
                    _state.update {
                        // On failure, devices and devicesLoaded are left unchanged, so a failed
                        // forced refresh keeps the old list with the error.
                        it.copy(
                            devicesLoading = false,
                            devicesError = throwable.userMessage("دریافت دستگاه\u200cها انجام نشد")
                        )
                    }
                }
        }
    }

    /*
     * Backs a profile screen with one observable state: device revocation and profile saving each run
     * through AccountRepository in viewModelScope, then write a result message and refreshed data into
     * that state. Each action checks its input first, then launches the call, then either patches the
     * state and triggers reloads, or stores a user-facing error message.
     */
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
                            message = "دستگاه از حساب خارج شد",
                        )
                    }
                    // The message is set before the reloads start.
                    loadDevices(true)
                    refreshOverview()
                }
            }.onFailure { error ->
                _state.update {
                    it.copy(message = error.userMessage("حذف دستگاه انجام نشد"))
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
                // The phone is sent in the normalized form it was validated in, as register does.
                runCatching { account.updateProfile(request.copy(phone = IranianMobile.normalize(request.phone))) }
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
                                message = error.userMessage("ذخیره پروفایل انجام نشد"),
                            )
                        }
                    }
            }
        } else {
            _state.update { it.copy(message = "شماره موبایل معتبر ایران وارد کنید") }
        }
    }

    /*
     * Sends privacy and avatar changes to the account repository. Both update methods follow
     * the same order: check a saving flag, set it, launch the repository call, then clear the flag and
     * set a message. On success they also put the returned user into the overview and invoke the
     * callback.
     */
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
                        profileVisibility = visibility,
                        publicSections = sections,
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

    /*
     * Keeps profile screen state in one state flow and runs the password change on the view model's
     * coroutine scope, writing progress and result messages into that state. The UI is expected to
     * call consumeMessage once it has shown a message.
     */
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
                    _state.update { it.copy(passwordSaving = false, message = e.userMessage("تغییر رمز عبور انجام نشد")) }
                }
        }
    }

    fun clearAuthError() {
        _state.update { it.copy(authError = null, authErrorCode = null) }
    }

    fun consumeMessage() {
        _state.update { it.copy(message = null) }
    }

    private fun onSessionChanged(session: AuthSession) {
        val previous = _state.value.session
        val wasLoggedIn = previous.loggedIn
        val identityChanged = previous.generation != session.generation
        // Same identity still logged in: only the session is swapped, and the overview loads only on a
        // logged-out to logged-in step.
        if (session.loggedIn && !identityChanged) {
            _state.update { it.copy(session = session) }
            if (!wasLoggedIn) refreshOverview()
        } else {
            // Identity changed or logged out: any running list search belongs to the old state, so it
            // is cancelled.
            listSearchGeneration += 1
            listSearchJob?.cancel()
            listSearchJob = null
            // Keep the auth appearance and the distribution state across the reset.
            val authAppearance = _state.value.authAppearance
            val priorDistribution = _state.value.appDistribution
            val priorDistributionLoading = _state.value.appDistributionLoading
            val priorDistributionFailed = _state.value.appDistributionFailed
            _state.value = ProfileUiState(
                session = session,
                authAppearance = authAppearance,
                appDistribution = priorDistribution,
                appDistributionLoading = priorDistributionLoading,
                appDistributionFailed = priorDistributionFailed,
            )
            if (session.loggedIn) refreshOverview()
        }
    }

    /** Mirrors the app distribution state into the UI state. */
    private fun onDistributionState(state: DistributionState) {
        // One update writes config, loading and failed together, so observers never see a mix.
        _state.update {
            it.copy(
                appDistribution = state.config,
                appDistributionLoading = state.loading,
                appDistributionFailed = state.failed
            )
        }
    }

    private fun onNotificationChange(change: NotificationChange) {
        // The change itself is ignored; counts refresh only while logged in.
        if (_state.value.session.loggedIn) refreshNotificationCounts()
    }

}
