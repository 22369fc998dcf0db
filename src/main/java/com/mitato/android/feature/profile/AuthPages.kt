/*
 * Renders the signed-out account flow: a landing screen, sign-in, sign-up with a follow-up email
 * verification step, and a three-step password reset. Every page reads ProfileUiState and acts
 * through ProfileViewModel or the callbacks it is given. All pages except the landing wrap their
 * content in AuthForm, which pads for system bars and the keyboard, scrolls, and shows the first
 * usable appearance image. Fields and submit buttons are disabled while state.authLoading is true.
 * Errors come only from state.authError, and the login, register and reset pages clear it once on
 * entry through onClearError.
 */
package com.mitato.android.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.mitato.android.ui.components.AccountChildTopBar
import com.mitato.android.ui.components.MitatoMessageCenter
import kotlinx.coroutines.delay

/** Secondary text on the auth pages. */
internal val AuthMuted = Color(0xFFA1A1AA)

/**
 * Signed-out home: the appearance image, sign in, create account, and sign in by scanning the
 * quick-connect QR another signed-in device shows.
 */
@Composable
internal fun AuthLanding(
    state: ProfileUiState,
    viewModel: ProfileViewModel,
    onLogin: () -> Unit,
    onRegister: () -> Unit,
    onForgot: () -> Unit,
) {
    // The scanned text is a quick-connect credential, consumed like a typed one would be.
    val scan = rememberQuickConnectScanner(
        onResult = { viewModel.loginWithQuickConnect(it) {} },
        onError = { MitatoMessageCenter.show(it) },
    )
    // spacedBy with CenterVertically keeps the image and buttons together in the middle of the
    // screen, with FieldGap between items, instead of spreading them to the edges.
    Column(
        Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = AuthUiTokens.LandingHorizontalPadding),
        verticalArrangement = Arrangement.spacedBy(AuthUiTokens.FieldGap, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // weight(1f, fill = false) lets the image take at most the space the buttons leave free,
        // so it shrinks on short screens rather than pushing the buttons off. When AuthImage finds
        // no usable URL it draws nothing, and the buttons centre alone.
        AuthImage(state.authAppearance.landingImages, Modifier.weight(1f, fill = false))
        Button(onClick = onLogin, modifier = authButtonModifier(), shape = RoundedCornerShape(AuthUiTokens.ButtonRadius), content = AuthPagesSingletons.landingLoginLabel)
        OutlinedButton(onClick = onRegister, modifier = authButtonModifier(), shape = RoundedCornerShape(AuthUiTokens.ButtonRadius), content = AuthPagesSingletons.landingRegisterLabel)
        // Only the QR button is disabled while loading, because it starts a login; the other
        // landing buttons only navigate.
        OutlinedButton(onClick = scan, enabled = !state.authLoading, modifier = authButtonModifier(), shape = RoundedCornerShape(AuthUiTokens.ButtonRadius), content = AuthPagesSingletons.landingQrLoginLabel)
        TextButton(onClick = onForgot, content = AuthPagesSingletons.landingForgotPasswordLabel)
        AuthErrorText(state)
    }
}

/**
 * Sign-in form. One field accepts a username, email or phone number, and both values go unchanged
 * to viewModel.login, which also receives onDone and decides when to run it.
 */
@Composable
internal fun LoginPage(
    state: ProfileUiState,
    viewModel: ProfileViewModel,
    onBack: () -> Unit,
    onDone: () -> Unit,
    onClearError: () -> Unit,
    onRegister: () -> Unit,
    onForgot: () -> Unit,
) {
    // rememberSaveable keeps the typed text across configuration changes, so rotating the device
    // does not wipe a half-filled form.
    var identifier by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // Keyed on Unit, so it runs once when the page enters composition and does not run again on
    // recomposition. This clears an error left over from another page.
    LaunchedEffect(Unit) { onClearError() }
    AuthForm(title = "ورود به حساب", images = state.authAppearance.loginImages, onBack = onBack) {
        AuthField(identifier, { identifier = it }, "نام کاربری، ایمیل یا موبایل", enabled = !state.authLoading)
        AuthField(password, { password = it }, "رمز عبور", enabled = !state.authLoading, password = true)
        AuthErrorText(state)
        // The label changes to the in-progress text on the same authLoading flag that disables the
        // button.
        Button(
            onClick = { viewModel.login(identifier, password, onDone) },
            enabled = !state.authLoading,
            modifier = authButtonModifier(),
            shape = RoundedCornerShape(AuthUiTokens.ButtonRadius),
        ) { Text(if (state.authLoading) "در حال ورود…" else "ورود", fontSize = 15.sp) }
        Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
            TextButton(onClick = onRegister, content = AuthPagesSingletons.loginRegisterLink)
            TextButton(onClick = onForgot, content = AuthPagesSingletons.loginForgotPasswordLink)
        }
    }
}

/**
 * Sign-up form; once the account exists (the session is signed in) the same page asks for the
 * email verification code, which can also be left for later.
 */
@Composable
internal fun RegisterPage(
    state: ProfileUiState,
    viewModel: ProfileViewModel,
    onBack: () -> Unit,
    onDone: () -> Unit,
    onClearError: () -> Unit,
    onLogin: () -> Unit,
    onForgot: () -> Unit,
) {
    // This runs before the branch. Because its key is Unit and its position does not change,
    // switching to the verification form after sign-up does not run it again.
    LaunchedEffect(Unit) { onClearError() }
    // The branch follows state.session.loggedIn. As soon as the session is signed in, the next
    // composition shows the code form instead of the sign-up fields.
    if (state.session.loggedIn) {
        EmailVerificationForm(state, viewModel, onBack = onBack, onDone = onDone)
        return
    }
    var email by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var username by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    AuthForm(title = "ساخت حساب", images = state.authAppearance.registerImages, onBack = onBack) {
        val enabled = !state.authLoading
        AuthField(email, { email = it }, "ایمیل", enabled, keyboardType = KeyboardType.Email)
        AuthField(name, { name = it }, "نام نمایشی", enabled)
        AuthField(username, { username = it }, "نام کاربری", enabled)
        AuthField(phone, { phone = it }, "شماره موبایل", enabled, keyboardType = KeyboardType.Phone)
        AuthField(password, { password = it }, "رمز عبور", enabled, password = true)
        AuthErrorText(state)
        // After register succeeds, a code is requested at once. onSent is empty because the
        // loggedIn branch already switches the page; if the email turns out to be verified
        // already, onDone closes the flow.
        Button(
            onClick = {
                viewModel.register(email, name, username, phone, password) {
                    // The new account is asked for its email code right away.
                    viewModel.requestEmailVerification(onSent = {}, onAlreadyVerified = onDone)
                }
            },
            enabled = enabled,
            modifier = authButtonModifier(),
            shape = RoundedCornerShape(AuthUiTokens.ButtonRadius),
        ) { Text(if (state.authLoading) "در حال ساخت حساب…" else "ساخت حساب", fontSize = 15.sp) }
        Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
            TextButton(onClick = onLogin, content = AuthPagesSingletons.registerLoginLink)
            TextButton(onClick = onForgot, content = AuthPagesSingletons.registerForgotPasswordLink)
        }
    }
}

@Composable
private fun EmailVerificationForm(
    state: ProfileUiState,
    viewModel: ProfileViewModel,
    onBack: () -> Unit,
    onDone: () -> Unit,
) {
    var code by rememberSaveable { mutableStateOf("") }
    // Seconds left before a new code may be asked for, counted from the stored deadline.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Restarts whenever the deadline changes, for example after a resend. The loop ticks once a
    // second until the deadline passes. The last assignment refreshes now even when the loop body
    // never ran, so the countdown still reaches zero.
    LaunchedEffect(state.emailVerificationResendDeadlineMillis) {
        while (System.currentTimeMillis() < state.emailVerificationResendDeadlineMillis) {
            delay(1_000)
            now = System.currentTimeMillis()
        }
        now = System.currentTimeMillis()
    }
    // Integer division truncates the remaining time. For example, 30_500 ms left shows 30 and
    // 12_400 ms shows 12. A deadline already past gives a negative value, which coerceAtLeast
    // turns into 0, and that enables resend.
    val waitSeconds = ((state.emailVerificationResendDeadlineMillis - now) / 1000).coerceAtLeast(0)
    // The empty image list makes AuthImage draw nothing on the verification form.
    AuthForm(title = "تأیید ایمیل", images = emptyList(), onBack = onBack) {
        Text(
            if (state.emailVerificationDestination.isBlank()) "کد شش رقمی ارسال‌شده به ایمیلت را وارد کن."
            else "کد شش رقمی ارسال‌شده به ${state.emailVerificationDestination} را وارد کن.",
            color = AuthMuted,
            fontSize = 12.sp,
        )
        AuthField(code, { code = it }, "کد تأیید", !state.authLoading, keyboardType = KeyboardType.Number)
        AuthErrorText(state)
        // The code is trimmed, so stray spaces from pasting are not sent with it.
        Button(
            onClick = { viewModel.confirmEmailVerification(code.trim(), onDone) },
            enabled = !state.authLoading,
            modifier = authButtonModifier(),
            shape = RoundedCornerShape(AuthUiTokens.ButtonRadius),
        ) { Text("تأیید ایمیل", fontSize = 15.sp) }
        Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
            // Resend is enabled only when no request is running and the countdown is at zero.
            // waitSeconds is a Long, hence the comparison with 0L.
            TextButton(
                onClick = { viewModel.requestEmailVerification(onSent = {}, onAlreadyVerified = onDone) },
                enabled = !state.authLoading && waitSeconds == 0L,
                content = AuthPagesSingletons.resendCodeLabel,
            )
            // Leaves the email unverified and finishes the flow through onDone.
            TextButton(onClick = onDone, content = AuthPagesSingletons.verifyLaterLabel)
        }
        // The hint is shown only while the countdown is running.
        if (waitSeconds > 0) Text("ارسال دوباره تا $waitSeconds ثانیه دیگر", color = AuthMuted, fontSize = 11.sp)
    }
}

/** Identity, then the emailed code, then the new password. */
@Composable
internal fun ForgotPasswordPage(
    state: ProfileUiState,
    onBack: () -> Unit,
    onClearError: () -> Unit,
    onRequest: (String, () -> Unit) -> Unit,
    onVerify: (String, () -> Unit) -> Unit,
    onCommit: (String, () -> Unit) -> Unit,
    onDone: () -> Unit,
    onLogin: () -> Unit,
) {
    // The step is saved along with the typed values, so a configuration change keeps the user on
    // the same reset step.
    var step by rememberSaveable { mutableStateOf(ForgotStep.Identity) }
    var identifier by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    LaunchedEffect(Unit) { onClearError() }
    AuthForm(title = "بازیابی رمز عبور", images = emptyList(), onBack = onBack) {
        val enabled = !state.authLoading
        when (step) {
            ForgotStep.Identity -> {
                AuthField(identifier, { identifier = it }, "نام کاربری، ایمیل یا موبایل", enabled)
                AuthErrorText(state)
                // The step advances only when the caller runs the callback it receives with the
                // trimmed identifier.
                AuthSubmit("ارسال کد بازیابی", enabled) { onRequest(identifier.trim()) { step = ForgotStep.Code } }
            }
            ForgotStep.Code -> {
                AuthField(code, { code = it }, "کد شش رقمی", enabled, keyboardType = KeyboardType.Number)
                AuthErrorText(state)
                AuthSubmit("تأیید کد", enabled) { onVerify(code.trim()) { step = ForgotStep.Password } }
                // Resending passes an empty callback, so the page stays on the code step and the
                // typed code is kept.
                TextButton(
                    onClick = { onRequest(identifier.trim()) {} },
                    enabled = enabled,
                    content = AuthPagesSingletons.resendCodeLabel,
                )
            }
            ForgotStep.Password -> {
                AuthField(password, { password = it }, "رمز عبور جدید", enabled, password = true)
                AuthErrorText(state)
                // The new password is sent without trimming, unlike the identifier and the code,
                // so leading or trailing spaces stay part of it.
                AuthSubmit("ذخیره رمز عبور", enabled) {
                    onCommit(password) {
                        MitatoMessageCenter.show("رمز عبور تغییر کرد؛ با رمز جدید وارد شو")
                        onDone()
                    }
                }
            }
        }
        // Shown under every step, so the user can leave the reset flow at any point.
        TextButton(onClick = onLogin, content = AuthPagesSingletons.backToLoginLabel)
    }
}

@Composable
private fun AuthForm(
    title: String,
    images: List<String>,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // imePadding shrinks the page when the keyboard opens. The top bar stays fixed while only the
    // inner column scrolls, so lower fields can still be reached.
    Column(
        Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .imePadding(),
    ) {
        AccountChildTopBar(title = title, onBack = onBack)
        // The inner column scrolls, so long forms such as sign-up stay reachable on small screens
        // or with the keyboard open.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = AuthUiTokens.FormHorizontalPadding)
                .padding(bottom = AuthUiTokens.FormBottomPadding),
            verticalArrangement = Arrangement.spacedBy(AuthUiTokens.FieldGap),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AuthImage(images, Modifier)
            content()
        }
    }
}

/** The first appearance image of the page, when the server sent one. */
@Composable
private fun AuthImage(images: List<String>, modifier: Modifier) {
    // Takes the first non-blank URL and skips blank entries, so ["", " ", "a"] loads "a". It
    // returns early when there is none, leaving no empty placeholder behind.
    val url = images.firstOrNull { it.isNotBlank() } ?: return
    AsyncImage(
        model = url,
        contentDescription = null,
        modifier = modifier
            .fillMaxWidth()
            .height(180.dp)
            .clip(RoundedCornerShape(AuthUiTokens.FieldRadius)),
        contentScale = ContentScale.Crop,
    )
}

/**
 * keyboardType defaults from the password flag, so a password field gets the password keyboard
 * unless the caller passes a type explicitly.
 */
@Composable
private fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean,
    password: Boolean = false,
    keyboardType: KeyboardType = if (password) KeyboardType.Password else KeyboardType.Text,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label, fontSize = 12.sp) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(AuthUiTokens.FieldRadius),
    )
}

/**
 * Submit button for the reset steps. It uses the same size and shape as the other auth buttons and
 * adds medium weight to the label.
 */
@Composable
private fun AuthSubmit(label: String, enabled: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = authButtonModifier(),
        shape = RoundedCornerShape(AuthUiTokens.ButtonRadius),
    ) { Text(label, fontSize = 15.sp, fontWeight = FontWeight.Medium) }
}

/** The server's (or the form check's) message for the last auth step. */
@Composable
private fun AuthErrorText(state: ProfileUiState) {
    // Draws nothing when there is no error, so pages can call it unconditionally in their layout.
    val error = state.authError ?: return
    Box(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.error.copy(alpha = 0.08f), RoundedCornerShape(10.dp)).padding(10.dp)) {
        Text(error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
    }
}

/**
 * Builds a fresh modifier on each call, giving every auth button full width and the shared
 * ButtonHeight.
 */
private fun authButtonModifier(): Modifier = Modifier
    .fillMaxWidth()
    .height(AuthUiTokens.ButtonHeight)
