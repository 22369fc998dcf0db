package com.mitato.android.title

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mitato.android.MainActivity
import com.mitato.android.TestHost
import com.mitato.android.TestHost.waitForText
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** J15, J19, J20: the title page from Home, against the stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class TitlePageTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** J15: detail, seasons and episodes; a cast member opens the person page, a genre the archive. */
    @Test
    fun detailShowsEpisodesCastAndGenres() {
        openTitle(SERIES)
        scrollTo(hasText("قسمت اول: آغاز", substring = true))
        clickText("فصل 2")
        scrollTo(hasText("قسمت دوم: گریزلی", substring = true))
        scrollTo(hasText("برایان کرنستون"))
        clickText("برایان کرنستون")
        compose.waitForText("بازیگر آمریکایی.", substring = true)
        back()
        scrollTo(hasText("جنایی"))
        clickText("جنایی")
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("پدرخوانده").fetchSemanticsNodes().isNotEmpty() }
    }

    /** J19: the likers, savers and commenters sheets list users and open a public profile. */
    @Test
    fun audienceSheetsListUsersAndOpenProfiles() {
        openTitle(SERIES)
        for (sheet in listOf("پسندکنندگان", "ذخیره‌کنندگان", "دیدگاه‌گذاران")) {
            scrollTo(hasText(sheet, substring = true))
            clickText(sheet, substring = true)
            compose.waitForText(SARA)
            clickText(SARA)
            compose.waitForText("عاشق سینمای کلاسیک", substring = true)
            back()
        }
    }

    /** J20: the title's notification toggle subscribes and unsubscribes on the stand-in. */
    @Test
    fun notificationToggleSubscribesAndUnsubscribes() {
        val email = TestHost.signUp()
        val user = synchronized(TestHost.stub.store) { TestHost.stub.store.users.values.first { it.email == email } }
        openTitle(MOVIE)
        clickDescription("اعلان‌ها")
        compose.waitUntil(30_000) { synchronized(TestHost.stub.store) { MOVIE_ID in user.subscriptions } }
        val enabled = hasContentDescription("اعلان‌ها") and SemanticsMatcher.keyNotDefined(SemanticsProperties.Disabled)
        compose.waitUntil(30_000) { compose.onAllNodes(enabled).fetchSemanticsNodes().isNotEmpty() }
        clickDescription("اعلان‌ها")
        compose.waitUntil(30_000) { synchronized(TestHost.stub.store) { MOVIE_ID !in user.subscriptions } }
    }

    /** Opens a title from its poster on Home and waits for its page. */
    private fun openTitle(name: String) {
        // A poster card carries the title and its English name with the year; a story bubble only its title.
        val poster = hasContentDescription(name) and SemanticsMatcher("a poster card") { (it.config.getOrNull(SemanticsProperties.Text)?.size ?: 0) >= 2 }
        compose.waitUntil(60_000) { compose.onAllNodes(poster).fetchSemanticsNodes().isNotEmpty() }
        // A click that lands while Home is still settling is repeated until the title page shows.
        val page = "پخش"
        compose.waitUntil(30_000) {
            if (compose.onAllNodesWithText(page).fetchSemanticsNodes().isEmpty()) runCatching { compose.onAllNodes(poster)[0].performClick() }
            compose.onAllNodesWithText(page).fetchSemanticsNodes().isNotEmpty()
        }
        compose.waitForIdle()
    }

    /** Scrolls the page's list until a node matching [matcher] is composed (it may still be loading). */
    private fun scrollTo(matcher: SemanticsMatcher) {
        compose.waitUntil(30_000) {
            runCatching { compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(matcher) }.isSuccess
        }
    }

    private fun clickText(text: String, substring: Boolean = false) {
        compose.waitForText(text, substring)
        compose.onAllNodesWithText(text, substring)[0].performClick()
        compose.waitForIdle()
    }

    private fun clickDescription(description: String) {
        compose.onAllNodesWithContentDescription(description)[0].performClick()
        compose.waitForIdle()
    }

    private fun back() {
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    companion object {
        const val SERIES = "برکینگ بد"
        const val MOVIE = "رستگاری در شاوشنک"
        const val MOVIE_ID = 101
        const val SARA = "سارا رضایی"

        @BeforeClass
        @JvmStatic
        fun startStub() {
            TestHost.stub
        }
    }
}
