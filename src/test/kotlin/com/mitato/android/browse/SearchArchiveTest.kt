package com.mitato.android.browse

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mitato.android.MainActivity
import com.mitato.android.TestHost
import com.mitato.android.TestHost.HOME_SECTION
import com.mitato.android.TestHost.awaitHome
import com.mitato.android.TestHost.waitForText
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** J12, J13, J14: the Search tab, archives with the top 250, and collections. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SearchArchiveTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** Home, with the push prompt declined so that it stays away. */
    private fun awaitHome() {
        TestHost.declinePushPrompt()
        compose.awaitHome()
    }

    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()

    /** Scrolls the page's vertical list (not the filter row) until a node with [text] is composed. */
    private fun scrollTo(text: String) = compose.waitUntil(30_000) {
        val list = hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
        runCatching { compose.onAllNodes(list).onFirst().performScrollToNode(hasText(text)) }.isSuccess
    }

    private fun waitGone(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** J12: an empty query shows the navigation groups; a query lists titles and people, a filter narrows it, a title opens. */
    @Test
    fun searchListsTitlesAndPeopleWithAndWithoutFiltersAndOpensATitle() {
        awaitHome()
        compose.onAllNodesWithContentDescription("جستجو").onFirst().performClick()
        compose.waitForText("کاوش در هکس دانلود")
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("کشورها"))

        compose.onNode(hasSetTextAction()).performTextInput("ان")
        compose.waitForText("میان ستارگان")
        // The people section comes after the titles', further down the results.
        scrollTo("مورگان فریمن")
        click("بازیگر")
        waitGone("میان ستارگان")
        compose.waitForText("ان هثوی")
        click("همه")
        scrollTo("میان ستارگان")
        click("میان ستارگان")
        compose.waitForText("گروهی از فضانوردان", substring = true)
    }

    /** J13: a genre's archive and the top 250 load their titles page after page. */
    @Test
    fun genreArchiveAndTop250PageThroughTheirTitles() {
        TestHost.stub.catalogPageCap = 2
        try {
            awaitHome()
            click("۲۵۰ برتر")
            // Rank 4 is on the second page.
            compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("رتبه 4").fetchSemanticsNodes().isNotEmpty() }
            compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
            compose.waitForIdle()
            compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("درام"))
            click("درام")
            waitGone(HOME_SECTION)
            // Drama has five titles, the oldest on the third page.
            compose.waitForText("جدایی نادر از سیمین")
        } finally {
            TestHost.stub.catalogPageCap = 100
        }
    }

    /** J14: collections list the stand-in's collections and genres, a genre narrows them, and one opens. */
    @Test
    fun collectionsListCollectionsAndGenresAndOpenOne() {
        awaitHome()
        click("کالکشن‌ها")
        waitGone(HOME_SECTION)
        compose.waitForText("سینمای ایران")
        compose.waitForText("شاهکارهای جنایی")
        click("علمی‌تخیلی")
        waitGone("سینمای ایران")
        compose.waitForText("سفر به فضا")
        click("سفر به فضا")
        compose.waitForText("تلماسه: بخش سوم")
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startStub() {
            TestHost.stub
        }
    }
}
