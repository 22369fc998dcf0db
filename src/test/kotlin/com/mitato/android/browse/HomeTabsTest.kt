package com.mitato.android.browse

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mitato.android.MainActivity
import com.mitato.android.TestHost
import com.mitato.android.TestHost.HOME_SECTION
import com.mitato.android.TestHost.awaitHome
import com.mitato.android.TestHost.waitForText
import com.mitato.android.TestHost.waitWhileIdling
import com.mitato.android.core.model.UserListSummary
import com.mitato.android.feature.browse.BrowseViewModel
import com.mitato.android.feature.home.UserListsCarousel
import com.mitato.stub.Progress
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** J9, J10: the Home, Movies and Series tabs over GET screens/{key}, and their stories. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class HomeTabsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()

    private fun scrollHomeTo(text: String) =
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))

    private fun waitGone(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun back() {
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /** J9: each tab shows its sections; a title, "more", a term card and a list open their pages; saved progress shows. */
    @Test
    fun tabsShowTheirSectionsAndOpenTitlesArchivesAndLists() {
        val email = TestHost.signUp()
        synchronized(stub.store) {
            val account = stub.store.users.values.first { it.email == email }
            account.progress["110:s1e2"] = Progress(110, "s1e2", 1, 2.0, "sub", 600_000, 2_900_000, false, System.currentTimeMillis())
        }
        compose.awaitHome()
        compose.waitForText("ادامه تماشا")

        click("رستگاری در شاوشنک")
        compose.waitForText("بانکداری بی‌گناه", substring = true)
        back()

        click(HOME_SECTION)
        waitGone(HOME_SECTION)
        compose.waitForText("تازه‌ها")
        back()

        scrollHomeTo("علمی‌تخیلی")
        click("علمی‌تخیلی")
        waitGone(HOME_SECTION)
        compose.waitForText("تلماسه: بخش سوم")
        back()

        scrollHomeTo("بهترین‌های جنایی تاریخ سینما")
        click("بهترین‌های جنایی تاریخ سینما")
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("لایک").fetchSemanticsNodes().isNotEmpty() }

        compose.onAllNodesWithContentDescription("فیلم").onFirst().performClick()
        compose.waitForText("جدیدترین فیلم‌ها")
        compose.onAllNodesWithContentDescription("سریال").onFirst().performClick()
        compose.waitForText("سریال‌های به‌روز شده")
        compose.waitForText("سریال‌های جنایی")
    }

    /** J10: a story opens and advances, on its own and by a tap, and each one shown is marked viewed on the stand-in. */
    @Test
    fun storiesOpenAdvanceAndAreMarkedViewed() {
        val email = TestHost.signUp()
        compose.awaitHome()
        compose.onAllNodesWithContentDescription("برکینگ بد").onFirst().performClick()
        // The first, an image, moves on when its time is up; the second, a video, waits here.
        compose.waitForText("نسخه دوبله")
        // The viewer's tap zones come first among its controls: previous, then next.
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasContentDescription("بستن")))[1].performClick()
        compose.waitUntil(30_000) {
            synchronized(stub.store) { stub.store.users.values.first { it.email == email }.viewedStories.containsAll(listOf(1, 2, 3)) }
        }
    }

    /** J9: user lists that carry no id (the code still shows them) stand side by side in their row. */
    @Test
    fun userListsWithoutIdsShareTheirRow() {
        compose.runOnUiThread {
            compose.activity.setContent {
                UserListsCarousel("لیست‌ها", listOf(UserListSummary(title = "لیست یکم"), UserListSummary(title = "لیست دوم"))) {}
            }
        }
        compose.waitForText("لیست دوم")
    }

    /** J9: a browse list switched to series while its films still load holds series alone. */
    @Test
    fun browseSwitchedWhileLoadingHoldsTheNewTypeAlone() {
        val viewModel = BrowseViewModel(TestHost.app)
        viewModel.initialize("movie")
        viewModel.initialize("series")
        compose.waitWhileIdling { viewModel.state.value.page > 0 && !viewModel.state.value.loading }
        Thread.sleep(1_000)
        compose.waitForIdle()
        assertEquals(listOf("series"), viewModel.state.value.items.map { it.type }.distinct())
    }

    companion object {
        val stub get() = TestHost.stub

        @BeforeClass
        @JvmStatic
        fun startStub() {
            TestHost.stub
        }
    }
}
