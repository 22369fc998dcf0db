package com.mitato.android.people

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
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
import com.mitato.android.TestHost.awaitHome
import com.mitato.android.TestHost.waitForText
import com.mitato.stub.Comment
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** J25–J28: the person page, another user's profile, a public list and honors. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PeopleTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()

    private fun waitDescription(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty() }

    private fun clickDescription(text: String) {
        waitDescription(text)
        compose.onAllNodesWithContentDescription(text).onFirst().performClick()
    }

    /** The comments sheet's list, found by the seeded first-page comments it shows wherever it is scrolled. */
    private val commentsList get() = compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText(PAGE_ONE, substring = true)))

    /** From Home to the public list of the users' carousel. */
    private fun openPublicList() {
        compose.awaitHome()
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(LIST_TITLE))
        click(LIST_TITLE)
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("لایک").fetchSemanticsNodes().isNotEmpty() }
    }

    /** The public list's owner, Sara, and her profile. */
    private fun openOwnerProfile() {
        openPublicList()
        click("سارا رضایی")
        compose.waitForText("عاشق سینمای کلاسیک و سریال‌های جنایی.")
    }

    /** J25: a person's page lists their works and the works filter narrows them. */
    @Test
    fun personPageListsWorksAndTheFilterNarrowsThem() {
        compose.awaitHome()
        clickDescription("جستجو")
        compose.onNode(hasSetTextAction()).performTextInput("کرنستون")
        compose.waitForText("برایان کرنستون")
        click("برایان کرنستون")
        compose.waitForText("بازیگر آمریکایی.")
        waitDescription("برکینگ بد")
        compose.onNode(hasText("فیلم") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        compose.waitForText("فیلمی برای نمایش وجود ندارد")
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("برکینگ بد").fetchSemanticsNodes().isEmpty() }
    }

    /** J26: another user's profile shows their public sections, their lists and the honors link. */
    @Test
    fun publicProfileShowsSectionsListsAndHonorsLink() {
        openOwnerProfile()
        waitDescription("ذخیره\u200Cشده\u200Cها")
        clickDescription("لیست\u200Cها")
        compose.waitForText(LIST_TITLE)
        compose.waitForText("افتخارات")
    }

    /** J27: a public list shows its titles; a vote changes its counts; comments page in; a new one with a GIF appears. */
    @Test
    fun publicListVotesAndPagesAndPostsComments() {
        val email = TestHost.signUp()
        val now = System.currentTimeMillis()
        synchronized(stub.store) {
            // A full page of newer comments pushes the seeded one onto the second page.
            repeat(20) { i -> stub.store.comments += Comment(stub.store.newCommentId(), "list", 1, 0, 3, "$PAGE_ONE $i", false, 0, 0.0, now - i * 1000L) }
        }
        openPublicList()
        waitDescription("پدرخوانده")
        val likesBefore = synchronized(stub.store) { stub.store.lists.getValue(1).votes.values.count { it == 1 } }
        clickDescription("لایک")
        compose.waitUntil(30_000) {
            compose.onAllNodes(hasContentDescription("لایک") and hasText("${likesBefore + 1}")).fetchSemanticsNodes().isNotEmpty()
        }
        val me = synchronized(stub.store) { stub.store.users.values.first { it.email == email } }
        assertEquals(1, synchronized(stub.store) { stub.store.lists.getValue(1).votes[me.id] })

        clickDescription("دیدگاه\u200cها")
        compose.waitForText("$PAGE_ONE 0")
        commentsList.performScrollToNode(hasText("دیدگاه‌های بیشتر"))
        click("دیدگاه‌های بیشتر")
        commentsList.performScrollToNode(hasText(SEEDED_COMMENT))

        compose.onNode(hasSetTextAction()).performTextInput("یک دیدگاه تازه با GIF")
        click("GIF")
        clickDescription("خنده")
        click("ارسال")
        compose.waitForText("دیدگاه ثبت شد")
        synchronized(stub.store) {
            assertEquals(1, stub.store.comments.last { it.userId == me.id }.gifId)
        }
        // The first page comes again, without the seeded comment now pushed to the second, and
        // with the new one at its top.
        compose.waitUntil(30_000) { compose.onAllNodesWithText(SEEDED_COMMENT).fetchSemanticsNodes().isEmpty() }
        commentsList.performScrollToNode(hasText("یک دیدگاه تازه با GIF"))
    }

    /**
     * J28: honors show for oneself (every honor, the earned with when, the unearned with its
     * condition) and for another user (the earned).
     */
    @Test
    fun honorsShowForOneselfAndAnotherUser() {
        TestHost.signUp()
        openOwnerProfile()
        click("افتخارات")
        compose.waitForText("فهرست‌ساز")
        clickDescription("پروفایل")
        compose.waitForText("افتخار")
        click("افتخار")
        compose.waitForText("تازه‌وارد")
        compose.waitForText("لحظاتی پیش")
        compose.waitForText("تماشای ۳ عنوان")
    }

    companion object {
        const val LIST_TITLE = "بهترین‌های جنایی تاریخ سینما"
        const val PAGE_ONE = "دیدگاه صفحه اول"
        const val SEEDED_COMMENT = "لیست خیلی خوبی است، ممنون!"
        val stub get() = TestHost.stub

        @BeforeClass
        @JvmStatic
        fun startStub() {
            TestHost.stub
        }
    }
}
