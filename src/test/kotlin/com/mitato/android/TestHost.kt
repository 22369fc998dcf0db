package com.mitato.android

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.mitato.stub.ApiStub
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * What the tests and the start command share: the API stand-in of stubs/, started once per run
 * on 127.0.0.1 and set as the app's API and analytics hosts before the application starts.
 */
object TestHost {
    val stub: ApiStub by lazy { ApiStub.start().also { it.useInApp() } }

    val app: MitatoApplication get() = ApplicationProvider.getApplicationContext()

    /** Registers a new account on the stand-in through the app's own repository, signed in. */
    fun signUp(name: String = "کاربر آزمون"): String {
        val email = "u${UUID.randomUUID().toString().take(8)}@mitato.example"
        runBlocking { app.container.accountRepository.register(email, PASSWORD, name, email.substringBefore('@'), "") }
        return email
    }

    /**
     * Answers the push-consent question as declined, as a user who said no before would have: the
     * dialog that MainActivity opens 1.8 s after start-up then stays away. Call it right after launch.
     */
    fun declinePushPrompt() {
        app.container.notificationConsentManager.decline()
    }

    /** Waits until a node with this text (or containing it) is in the tree. */
    fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 30_000) {
        waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Waits for a condition outside the UI (the stand-in's state, the app's stores) while the main
     * looper runs, so the app's coroutines that resume on Main go on meanwhile.
     */
    fun ComposeTestRule.waitWhileIdling(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        waitUntil(timeoutMs) { waitForIdle(); condition() }
    }

    /** A section title of the stand-in's home screen (stubs/data.json). */
    const val HOME_SECTION = "تازه‌های میتاتو"

    /** Home with the bottom bar, once the start-up loader is gone (the first start of a run takes longest). */
    fun ComposeTestRule.awaitHome() {
        waitForText(HOME_SECTION, timeoutMs = 60_000)
        waitUntil(30_000) { onAllNodesWithContentDescription("خانه").fetchSemanticsNodes().isNotEmpty() }
    }

    /** Scrolls the page's list until a node matching [matcher] is composed (it may still be loading). */
    fun ComposeTestRule.scrollTo(matcher: SemanticsMatcher) {
        waitUntil(30_000) { runCatching { onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(matcher) }.isSuccess }
    }

    /** A title's poster card on Home: it carries the title and its English name with the year; a story bubble only its title. */
    fun posterCard(name: String): SemanticsMatcher =
        hasContentDescription(name) and SemanticsMatcher("a poster card") { (it.config.getOrNull(SemanticsProperties.Text)?.size ?: 0) >= 2 }

    /** Opens a title from its poster on Home and waits for its page, whose play button reads [page]. */
    fun ComposeTestRule.openTitle(name: String, page: String = "پخش") {
        declinePushPrompt()
        val poster = posterCard(name)
        waitUntil(60_000) { onAllNodes(poster).fetchSemanticsNodes().isNotEmpty() }
        // A click that lands while Home is still settling is repeated until the title page shows.
        waitUntil(30_000) {
            if (onAllNodesWithText(page).fetchSemanticsNodes().isEmpty()) runCatching { onAllNodes(poster)[0].performClick() }
            onAllNodesWithText(page).fetchSemanticsNodes().isNotEmpty()
        }
        waitForIdle()
    }

    /**
     * Goes back from the page that [text] marks, recreates the activity (as a rotation does) and
     * tells whether that page came back within 5 s.
     */
    fun ComposeTestRule.pageReturnsOnRecreate(scenario: ActivityScenario<out Activity>, text: String): Boolean {
        scenario.onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
        waitUntil(30_000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
        scenario.recreate()
        return runCatching { waitForText(text, timeoutMs = 5_000) }.isSuccess
    }

    /** Goes back a page at a time until a node matching [matcher] shows. */
    fun AndroidComposeTestRule<*, out ComponentActivity>.backUntil(matcher: SemanticsMatcher) {
        waitUntil(30_000) {
            if (onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
            onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
        }
    }

    const val PASSWORD = "mitato1234"

    /** Saves what the activity's window shows as a PNG. */
    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
