package com.mitato.android.library

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mitato.android.MainActivity
import com.mitato.android.TestHost
import com.mitato.android.TestHost.waitForText
import com.mitato.android.TestHost.waitWhileIdling
import com.mitato.android.core.auth.ApiSessionGuard
import com.mitato.android.core.model.ProgressUpdateRequest
import com.mitato.android.core.progress.ProgressSubmission
import com.mitato.stub.Account
import com.mitato.stub.Comment
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The account's library pages, signed in, through the profile bubble and the account menu. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LibraryTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * J37: a liked title shows under the profile's liked titles; a title saved on its page shows first
     * under saved titles, and the older ones page in.
     */
    @Test
    fun savedTitlesShowAndPageIn() {
        val account = account(TestHost.signUp())
        TestHost.declinePushPrompt()
        // 24 older saves fill the first page (24 a page), so the oldest one is on page 2.
        synchronized(TestHost.stub.store) {
            (150..173).forEachIndexed { i, id -> account.favorites[id] = 1_000L + i }
            TestHost.stub.store.votes.getOrPut(104) { LinkedHashMap() }[account.id] = 1
        }
        compose.waitForText("رستگاری در شاوشنک", timeoutMs = 60_000)
        compose.onAllNodes(hasText("رستگاری در شاوشنک") or hasContentDescription("رستگاری در شاوشنک")).onFirst().performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("ذخیره").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("ذخیره").performClick()
        compose.waitWhileIdling { synchronized(TestHost.stub.store) { 101 in account.favorites } }
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

        compose.onAllNodesWithContentDescription("پروفایل").onFirst().performClick()
        compose.waitForText("پسندیده‌ها")
        compose.onNodeWithText("پسندیده‌ها").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("میان ستارگان").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("تنظیمات حساب").performClick()
        compose.openSetting("ذخیره‌شده‌ها")
        compose.waitForText("رستگاری در شاوشنک")
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(23)
        // The end of the first page loads the second; its title is then scrolled to.
        compose.waitUntil(30_000) { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToIndex(24) }.isSuccess }
        compose.waitForText("کازابلانکا")
    }

    /** J38: a played episode is under continue watching and history, resumes from there, and both clear. */
    @Test
    fun playedTitleContinuesAndClears() {
        val account = account(TestHost.signUp())
        // What the player hands on while an episode plays (PlayerViewModel.saveProgress).
        val guard = ApiSessionGuard.from(TestHost.app.container.authSessionStore.snapshot())!!
        TestHost.app.container.cloudProgressSync.submit(
            ProgressSubmission(guard, 110, ProgressUpdateRequest("s1e2", 1, 2.0, "sub", 600_000, 2_400_000, false), flush = true),
        )
        compose.waitUntil(30_000) { synchronized(TestHost.stub.store) { account.history.isNotEmpty() } }

        compose.openAccountPage("ادامه تماشا")
        compose.waitForText("فصل 1 • قسمت 2")
        compose.onNodeWithText("برکینگ بد").performClick()
        compose.waitForText("قسمت‌ها")
        // Back from the player lands on the profile hub.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("تنظیمات حساب").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("تنظیمات حساب").performClick()
        compose.openSetting("تاریخچه تماشا")
        compose.waitForText("برکینگ بد")
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.openSetting("مدیریت داده‌ها")
        compose.waitForText("پاک کردن تاریخچه تماشا")
        compose.onNodeWithText("پاک کردن تاریخچه تماشا").performClick()
        compose.waitUntil(30_000) { synchronized(TestHost.stub.store) { account.history.isEmpty() } }
        compose.waitUntil(30_000) { runCatching { compose.onNodeWithText("پاک کردن ادامه تماشا").assertIsEnabled() }.isSuccess }
        compose.onNodeWithText("پاک کردن ادامه تماشا").performClick()
        compose.waitUntil(30_000) { synchronized(TestHost.stub.store) { account.progress.isEmpty() } }
    }

    /** J39: the user's comments are listed under my comments, and one opens its conversation. */
    @Test
    fun myCommentOpensItsConversation() {
        val account = account(TestHost.signUp())
        synchronized(TestHost.stub.store) {
            val store = TestHost.stub.store
            store.comments += Comment(store.newCommentId(), "title", 104, 0, account.id, "دیدگاه آزمون درباره میان ستارگان", false, 0, 4.0, System.currentTimeMillis())
        }
        compose.openAccountPage("دیدگاه‌های من")
        compose.waitForText("دیدگاه آزمون درباره میان ستارگان")
        compose.onNodeWithText("دیدگاه آزمون درباره میان ستارگان").performClick()
        // The conversation on the title page, with the other viewers' comments around it.
        compose.waitForText("صحنه سیاه‌چاله را فقط باید در سینما دید!")
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startStub() {
            TestHost.stub
        }

        fun account(email: String): Account = synchronized(TestHost.stub.store) { TestHost.stub.store.findAccount(email)!! }

        /** Opens the profile tab by its bubble, then [label] from the account menu. */
        fun AndroidComposeTestRule<*, out ComponentActivity>.openAccountPage(label: String) {
            // The push consent dialog (J5) comes up shortly after the start; it is declined first.
            runCatching { waitUntil(15_000) { onAllNodesWithText("فعلاً نه").fetchSemanticsNodes().isNotEmpty() } }
                .onSuccess { onNodeWithText("فعلاً نه").performClick() }
            waitUntil(60_000) { onAllNodesWithContentDescription("پروفایل").fetchSemanticsNodes().isNotEmpty() }
            onAllNodesWithContentDescription("پروفایل").onFirst().performClick()
            waitUntil(30_000) { onAllNodesWithContentDescription("تنظیمات حساب").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithContentDescription("تنظیمات حساب").performClick()
            openSetting(label)
        }

        /** Opens [label] from the account menu already on screen. */
        fun AndroidComposeTestRule<*, out ComponentActivity>.openSetting(label: String) {
            waitForText("تنظیمات حساب")
            onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label))
            // The row may sit under the bottom bar, which overlays the page; it is tapped by its action.
            onNodeWithText(label).performSemanticsAction(SemanticsActions.OnClick)
            waitForIdle()
        }
    }
}
