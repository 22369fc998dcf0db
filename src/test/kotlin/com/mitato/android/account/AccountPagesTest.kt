package com.mitato.android.account

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.AnnotatedString
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mitato.android.MainActivity
import com.mitato.android.TestHost
import com.mitato.android.TestHost.waitForText
import com.mitato.android.account.SignInTest.Companion.api
import com.mitato.android.account.SignInTest.Companion.lastCode
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AccountPagesTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun openProfile() {
        compose.waitForText("خانه", timeoutMs = 60_000)
        compose.onNodeWithContentDescription("پروفایل").performClick()
    }

    /** J31: a new account is registered through the sign-up page. */
    @Test
    fun aNewAccountRegistersThroughTheSignUpPage() {
        val id = UUID.randomUUID().toString().take(8)
        val email = "r$id@mitato.example"
        // Signed out, as a new user is (an earlier test may have left a session behind).
        runBlocking { TestHost.app.container.accountRepository.logout() }
        openProfile()
        compose.waitForText("ورود با اسکن QR")
        compose.onNode(hasText("ساخت حساب") and hasClickAction()).performClick()
        compose.waitForText("نام نمایشی")
        compose.onNode(hasSetTextAction() and hasText("ایمیل")).performTextInput(email)
        compose.onNode(hasSetTextAction() and hasText("نام نمایشی")).performTextInput("عضو تازه")
        compose.onNode(hasSetTextAction() and hasText("نام کاربری")).performTextInput("r$id")
        compose.onNode(hasSetTextAction() and hasText("شماره موبایل")).performTextInput("0912" + (1_000_000..9_999_999).random())
        compose.onNode(hasSetTextAction() and hasText("رمز عبور")).performTextInput(TestHost.PASSWORD)
        compose.onNode(hasText("ساخت حساب") and hasClickAction()).performClick()
        // The new account is asked for its email code; it may be left for later.
        compose.waitForText("بعداً")
        assertTrue(TestHost.stub.log.any { it.startsWith("registered user") && it.endsWith(email) })
        compose.onNodeWithText("بعداً").performClick()
        compose.waitForText("عضو تازه")
    }

    /** J34: verify email: send, resend, confirm with the stand-in's (latest) code; the email is marked verified. */
    @Test
    fun theEmailIsVerifiedWithTheResentCode() {
        val email = TestHost.signUp("تأیید ایمیل")
        TestHost.stub.codeResendAfterSeconds = 0
        try {
            openProfile()
            compose.waitForText("ایمیل تأیید نشده است؛ تأیید ایمیل")
            compose.onNodeWithText("ایمیل تأیید نشده است؛ تأیید ایمیل").performClick()
            compose.waitForText("ارسال دوباره کد")
            compose.onNodeWithText("ارسال دوباره کد").performClick()
            compose.waitUntil(30_000) { TestHost.stub.log.count { it.startsWith("email-verification code for $email:") } == 2 }
            val code = lastCode("email-verification", email)
            // The code field is back once the app has the resend's reply.
            val field = hasSetTextAction() and hasText("کد تأیید")
            compose.waitUntil(30_000) { compose.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(field).performTextInput(code)
            compose.onNode(hasText("تأیید ایمیل") and hasClickAction()).performClick()
            compose.waitUntil(30_000) { TestHost.stub.log.contains("email verified for $email") }
            compose.waitForText("ویرایش پروفایل")
            assertTrue(compose.onAllNodesWithText("ایمیل تأیید نشده است؛ تأیید ایمیل").fetchSemanticsNodes().isEmpty())
        } finally {
            TestHost.stub.codeResendAfterSeconds = 60
        }
    }

    /** J36: signed in, the profile home shows the user's name, counts and the unread-notification badge. */
    @Test
    fun theProfileHomeShowsNameCountsAndTheUnreadBadge() {
        TestHost.signUp("نمای خانه")
        val counts = api("me/notifications/counts", TestHost.app.container.authSessionStore.accessToken())
        val unread = Regex("\"total\":(\\d+)").find(counts)!!.groupValues[1]
        openProfile()
        compose.waitForText("نمای خانه")
        compose.waitForText("ذخیره‌شده")
        compose.waitForText("افتخار")
        // The badge is a text of its own; the header's numbers share a node with their labels.
        val badge = SemanticsMatcher.expectValue(SemanticsProperties.Text, listOf(AnnotatedString(unread)))
        compose.waitUntil(30_000) { compose.onAllNodes(badge).fetchSemanticsNodes().isNotEmpty() }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startStub() {
            TestHost.stub
        }
    }
}
