package com.mitato.android.people

import androidx.compose.ui.semantics.Role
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
import com.mitato.android.TestHost.waitForText
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** J25, J26: the person page and another user's public profile. */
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

    /** Home with the bottom bar, once the start-up loader is gone. */
    private fun awaitHome() {
        compose.waitForText(HOME_SECTION)
        waitDescription("خانه")
    }

    /** From Home to the public list of the users' carousel. */
    private fun openPublicList() {
        awaitHome()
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
        awaitHome()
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

    companion object {
        const val HOME_SECTION = "تازه‌های میتاتو"
        const val LIST_TITLE = "بهترین‌های جنایی تاریخ سینما"

        @BeforeClass
        @JvmStatic
        fun startStub() {
            TestHost.stub
        }
    }
}
