package com.mitato.android.title

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.SavedStateHandle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mitato.android.MainActivity
import com.mitato.android.TestHost
import com.mitato.android.TestHost.openTitle
import com.mitato.android.TestHost.scrollTo
import com.mitato.android.TestHost.waitForText
import com.mitato.android.TestHost.waitWhileIdling
import com.mitato.android.feature.detail.DetailViewModel
import com.mitato.stub.Account
import com.mitato.stub.Comment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** J15–J20: the title page from Home, against the stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class TitlePageTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** J15: detail, seasons and episodes; a cast member opens the person page, a genre the archive. */
    @Test
    fun detailShowsEpisodesCastAndGenres() {
        compose.openTitle(SERIES)
        compose.scrollTo(hasText("قسمت اول: آغاز", substring = true))
        clickText("فصل 2")
        compose.scrollTo(hasText("قسمت دوم: گریزلی", substring = true))
        compose.scrollTo(hasText("برایان کرنستون"))
        clickText("برایان کرنستون")
        compose.waitForText("بازیگر آمریکایی.", substring = true)
        back()
        compose.scrollTo(hasText("جنایی"))
        // The chip may sit under the bottom bar, which overlays the page: it is tapped by its action.
        compose.onAllNodesWithText("جنایی")[0].performSemanticsAction(SemanticsActions.OnClick)
        // The genre's archive, under the genre's name and with no play button, holds its other titles.
        compose.waitUntil(30_000) {
            compose.onAllNodesWithText("پخش").fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodesWithText("جنایی").fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodesWithContentDescription("پدرخوانده").fetchSemanticsNodes().isNotEmpty()
        }
    }

    /** J19: the likers, savers and commenters sheets list users and open a public profile. */
    @Test
    fun audienceSheetsListUsersAndOpenProfiles() {
        compose.openTitle(SERIES)
        for (sheet in listOf("پسندکنندگان", "ذخیره‌کنندگان", "دیدگاه‌گذاران")) {
            compose.scrollTo(hasText(sheet, substring = true))
            clickText(sheet, substring = true)
            compose.waitForText(SARA)
            clickText(SARA)
            compose.waitForText("عاشق سینمای کلاسیک", substring = true)
            back()
        }
    }

    /** J16: signed in, a like and then a dislike reach the stand-in's counts. */
    @Test
    fun likeAndDislikeReachTheStandIn() {
        val user = signedIn()
        compose.openTitle(MOVIE)
        clickDescription("لایک")
        compose.waitWhileIdling { vote(user) == 1 }
        waitEnabled("دیسلایک")
        clickDescription("دیسلایک")
        compose.waitWhileIdling { vote(user) == -1 }
    }

    /** J17: save and unsave change the user's saved titles on the stand-in. */
    @Test
    fun saveAndUnsaveChangeTheSavedTitles() {
        val user = signedIn()
        compose.openTitle(MOVIE)
        clickDescription("ذخیره")
        compose.waitWhileIdling { synchronized(TestHost.stub.store) { MOVIE_ID in user.favorites } }
        waitEnabled("ذخیره")
        clickDescription("ذخیره")
        compose.waitWhileIdling { synchronized(TestHost.stub.store) { MOVIE_ID !in user.favorites } }
    }

    /** J18: comments load; a comment with a GIF and a reply appear, and a comment vote counts. */
    @Test
    fun commentsReplyVoteAndGif() {
        val user = signedIn()
        compose.openTitle(SERIES)
        compose.scrollTo(hasText("بهترین سریالی", substring = true))
        compose.scrollTo(hasSetTextAction())
        compose.onNode(hasSetTextAction()).performTextInput("یک دیدگاه آزمایشی")
        rate()
        clickText("GIF")
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("خنده").fetchSemanticsNodes().isNotEmpty() }
        clickDescription("خنده")
        compose.waitForText("حذف GIF")
        clickText("ارسال")
        val posted = comment("یک دیدگاه آزمایشی")
        assertEquals(1, posted.gifId)
        // The composer clears (its GIF too) once the app has the reply to the post.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("حذف GIF").fetchSemanticsNodes().isEmpty() }

        compose.scrollTo(hasText("یک دیدگاه آزمایشی"))
        // The comment's actions may sit under the bottom bar, which overlays the page; reply is tapped by its action.
        compose.onAllNodesWithContentDescription("پاسخ")[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("پاسخ به", substring = true)
        compose.scrollTo(hasSetTextAction())
        compose.onNode(hasSetTextAction()).performTextInput("یک پاسخ آزمایشی")
        rate()
        clickText("ارسال")
        assertEquals(posted.id, comment("یک پاسخ آزمایشی").parentId)
        compose.scrollTo(hasText("یک پاسخ آزمایشی"))

        compose.scrollTo(hasText("یک دیدگاه آزمایشی"))
        compose.onAllNodes(hasContentDescription("لایک") and hasText("0"))[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitWhileIdling { synchronized(TestHost.stub.store) { posted.votes[user.id] == "like" } }
    }

    /** J18: a comment voted on while the next page of comments loads keeps its vote once that page lands. */
    @Test
    fun commentVoteStaysWhenTheNextPageLands() {
        val user = signedIn()
        runBlocking { repeat(21) { TestHost.app.container.contentRepository.addComment(PAGED_ID, "دیدگاه شماره $it") } }
        val viewModel = DetailViewModel(TestHost.app, SavedStateHandle(mapOf("titleId" to PAGED_ID)))
        compose.waitWhileIdling { viewModel.state.value.detail != null }
        viewModel.loadComments()
        compose.waitWhileIdling { viewModel.state.value.comments != null }
        val voted = viewModel.state.value.comments!!.items.first()
        viewModel.voteComment(voted.id, 1)
        // The main looper stays still, so the vote's reply waits there when the next page is asked for.
        while (synchronized(TestHost.stub.store) { TestHost.stub.store.comments.first { it.id == voted.id }.votes[user.id] } == null) Thread.sleep(50)
        Thread.sleep(1_000)
        viewModel.loadMoreComments()
        compose.waitWhileIdling { viewModel.state.value.comments!!.items.size > 20 }
        assertEquals("like", viewModel.state.value.comments!!.items.first { it.id == voted.id }.viewerVote)
    }

    /** J20: the title's notification toggle subscribes and unsubscribes on the stand-in. */
    @Test
    fun notificationToggleSubscribesAndUnsubscribes() {
        val user = signedIn()
        compose.openTitle(MOVIE)
        clickDescription("اعلان‌ها")
        compose.waitWhileIdling { synchronized(TestHost.stub.store) { MOVIE_ID in user.subscriptions } }
        waitEnabled("اعلان‌ها")
        clickDescription("اعلان‌ها")
        compose.waitWhileIdling { synchronized(TestHost.stub.store) { MOVIE_ID !in user.subscriptions } }
    }

    private fun signedIn(): Account {
        val email = TestHost.signUp()
        return synchronized(TestHost.stub.store) { TestHost.stub.store.users.values.first { it.email == email } }
    }

    private fun vote(user: Account): Int? = synchronized(TestHost.stub.store) { TestHost.stub.store.votes[MOVIE_ID]?.get(user.id) }

    /** Waits until an action is enabled again after its request settled. */
    private fun waitEnabled(description: String) {
        val matcher = hasContentDescription(description) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Disabled)
        compose.waitUntil(30_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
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

    /** Sets the composer's rating slider to four stars. */
    private fun rate() {
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(4f) }
    }

    /** Waits for a comment on the stand-in, once the composer sent it. */
    private fun comment(content: String): Comment {
        compose.waitWhileIdling { synchronized(TestHost.stub.store) { TestHost.stub.store.comments.any { it.content == content } } }
        return synchronized(TestHost.stub.store) { TestHost.stub.store.comments.first { it.content == content } }
    }

    private fun back() {
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    companion object {
        const val SERIES = "برکینگ بد"
        const val MOVIE = "رستگاری در شاوشنک"
        const val MOVIE_ID = 101
        /** A title no other test comments on, to hold more than a page of comments. */
        const val PAGED_ID = 174
        const val SARA = "سارا رضایی"

        @BeforeClass
        @JvmStatic
        fun startStub() {
            TestHost.stub
        }
    }
}
