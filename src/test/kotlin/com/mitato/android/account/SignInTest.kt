package com.mitato.android.account

import android.Manifest
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mitato.android.MainActivity
import com.mitato.android.TestHost
import com.mitato.android.TestHost.waitForText
import com.mitato.android.core.auth.AuthSessionStore
import com.mitato.android.feature.profile.ProfileViewModel
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/**
 * Each test launches MainActivity through the rule, so the app starts with whatever session an
 * earlier test left stored.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SignInTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The 60 s wait covers a slow first start-up; the profile tab is then found by its content
     * description.
     */
    private fun openProfile() {
        compose.waitForText("خانه", timeoutMs = 60_000)
        compose.onNodeWithContentDescription("پروفایل").performClick()
    }

    /**
     * Expects a signed-in profile page to be showing. It ends once "ورود به حساب" appears, which
     * is the button the callers click next.
     */
    private fun signOut() {
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("تنظیمات حساب").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("تنظیمات حساب").performClick()
        compose.waitForText("تنظیمات حساب")
        // onNode needs exactly one scrollable node on the settings page; the sign-out item may
        // start off screen.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("خروج از حساب"))
        compose.onNodeWithText("خروج از حساب").performClick()
        compose.waitForText("ورود به حساب")
    }

    /** J30: sign out and in through the profile pages; a wrong password shows the server's message; the session survives a restart. */
    @Test
    fun signOutWrongPasswordSignInAndTheSessionSurvivesARestart() {
        val email = TestHost.signUp("مینا آزمون")
        openProfile()
        signOut()
        compose.onNodeWithText("ورود به حساب").performClick()
        compose.onNode(hasSetTextAction() and hasText("نام کاربری، ایمیل یا موبایل")).performTextInput(email)
        val password = compose.onNode(hasSetTextAction() and hasText("رمز عبور"))
        password.performTextInput("wrong-password")
        compose.onNodeWithText("ورود").performClick()
        compose.waitForText("نام کاربری یا رمز عبور درست نیست.")
        // Replacement clears the field first; performTextInput would append to "wrong-password".
        password.performTextReplacement(TestHost.PASSWORD)
        compose.onNodeWithText("ورود").performClick()
        compose.waitForText("مینا آزمون")
        // A restart reads the stored, encrypted session anew.
        val restarted = AuthSessionStore(TestHost.app).snapshot()
        assertEquals(email, restarted.user?.email)
        // Matching tokens show that the stored session is the one this sign-in wrote, not a stale
        // one.
        assertEquals(TestHost.app.container.authSessionStore.accessToken(), restarted.accessToken)
    }

    /** J32: an expired access token is refreshed through auth/refresh and the request is retried. */
    @Test
    fun anExpiredAccessTokenIsRefreshedAndTheOverviewLoads() {
        // With a TTL of 0, the token issued at sign-up is already expired when the profile asks
        // for GET me.
        TestHost.stub.accessTokenTtlMillis = 0
        try {
            TestHost.signUp("توکن منقضی")
        } finally {
            // Reset in finally so that later tests get 15-minute tokens (900,000 ms) even if
            // signUp throws.
            TestHost.stub.accessTokenTtlMillis = 15 * 60_000L
        }
        // Captured before the refresh replaces it in the store, so the final comparison has the
        // old value.
        val expired = TestHost.app.container.authSessionStore.accessToken()
        openProfile()
        // The counts come only with GET me, which first answered 401.
        compose.waitForText("ذخیره‌شده")
        // A different token proves a refreshed one was stored.
        assertNotEquals(expired, TestHost.app.container.authSessionStore.accessToken())
    }

    /** J33: forgot password: request, verify with the stand-in's code, commit; the new password then signs in. */
    @Test
    fun aForgottenPasswordIsResetWithTheEmailedCode() {
        val email = TestHost.signUp("رمز فراموش")
        openProfile()
        signOut()
        compose.onNodeWithText("فراموشی رمز عبور").performClick()
        compose.onNode(hasSetTextAction() and hasText("نام کاربری، ایمیل یا موبایل")).performTextInput(email)
        compose.onNodeWithText("ارسال کد بازیابی").performClick()
        compose.waitForText("تأیید کد")
        // Read only after the verify step shows, so the request has already gone out; the newest
        // matching log line wins.
        val code = lastCode("password-reset", email)
        compose.onNode(hasSetTextAction() and hasText("کد شش رقمی")).performTextInput(code)
        compose.onNodeWithText("تأیید کد").performClick()
        compose.waitForText("ذخیره رمز عبور")
        compose.onNode(hasSetTextAction() and hasText("رمز عبور جدید")).performTextInput("new-secret-99")
        compose.onNodeWithText("ذخیره رمز عبور").performClick()
        compose.waitForText("ورود به حساب")
        compose.onNodeWithText("ورود به حساب").performClick()
        compose.onNode(hasSetTextAction() and hasText("نام کاربری، ایمیل یا موبایل")).performTextInput(email)
        compose.onNode(hasSetTextAction() and hasText("رمز عبور")).performTextInput("new-secret-99")
        compose.onNodeWithText("ورود").performClick()
        compose.waitForText("رمز فراموش")
    }

    /**
     * J35: sign in by quick-connect QR. The camera is a device not here: the test opens the scanner
     * and hands its scanned text to the scanner's result path, as the camera would.
     */
    @Test
    fun aScannedQuickConnectQrSignsIn() {
        TestHost.signUp("دستگاه اول")
        val token = TestHost.app.container.authSessionStore.accessToken()
        val ticket = api("me/quick-connect/ticket", token, "POST")
        // The ticket is issued while the first device is still signed in; its payload is taken
        // from the raw JSON with a regex.
        val qr = Regex("\"qr_payload\":\"([^\"]+)\"").find(ticket)!!.groupValues[1]
        openProfile()
        signOut()
        // Grants the camera permission so the scanner page opens to its prompt.
        shadowOf(TestHost.app).grantPermissions(Manifest.permission.CAMERA)
        compose.onNode(hasText("ورود با اسکن QR") and hasClickAction()).performClick()
        compose.waitForText("QR اتصال سریع را مقابل دوربین بگیر")
        // A fresh view model built on the UI thread takes the scanned payload; its callback is
        // ignored, and success shows as the first device's name.
        compose.runOnUiThread { ProfileViewModel(TestHost.app).loginWithQuickConnect(qr) {} }
        compose.waitForText("دستگاه اول")
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startStub() {
            TestHost.stub
        }

        /** The last code the stand-in "mailed" for this kind of challenge to [email] (stub.log). */
        fun lastCode(kind: String, email: String): String =
            TestHost.stub.log.last { it.startsWith("$kind code for $email:") }.substringAfter(": ").take(6)

        /** Calls the stand-in's API as the signed-in user, returning the raw reply. */
        fun api(path: String, token: String, method: String = "GET"): String {
            // The path has no leading slash, so apiBase must end with "/".
            val connection = URL(TestHost.stub.apiBase + path).openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.setRequestProperty("Authorization", "Bearer $token")
            // doOutput must be set before getOutputStream; the body is an empty JSON object.
            if (method == "POST") {
                connection.doOutput = true
                connection.outputStream.use { it.write("{}".toByteArray()) }
            }
            // For an error status, getInputStream throws an IOException, so a failed call fails
            // the test instead of returning an error body.
            return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        }
    }
}
