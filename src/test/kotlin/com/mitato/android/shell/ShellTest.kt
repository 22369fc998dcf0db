package com.mitato.android.shell

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mitato.android.MainActivity
import com.mitato.android.TestHost
import com.mitato.android.TestHost.HOME_SECTION
import com.mitato.android.TestHost.waitForText
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The shell around the pages: the bottom bar and the page views it reports. */
@RunWith(AndroidJUnit4::class)
class ShellTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** Taps the bottom-bar item or icon with this description once it is on screen. */
    private fun tap(description: String) {
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(description).performClick()
    }

    /**
     * J2: each tab and the profile bubble open their page, a tab tapped on the profile opens that
     * tab whichever tab was left for the profile, and the Search tab keeps its query.
     */
    @Test
    fun bottomBarSwitchesTabsAndKeepsTheirState() {
        val email = TestHost.signUp()
        val profile = "@" + email.substringBefore('@')
        compose.waitForText(HOME_SECTION, timeoutMs = 60_000)
        tap("پروفایل")
        compose.waitForText(profile)
        tap("خانه")
        compose.waitForText(HOME_SECTION)
        tap("فیلم")
        compose.waitForText("جدیدترین فیلم‌ها")
        tap("سریال")
        compose.waitForText("سریال‌های جنایی")
        tap("جستجو")
        compose.onNode(hasSetTextAction()).performTextInput("ستارگان")
        compose.waitForText("میان ستارگان")
        tap("پروفایل")
        compose.waitForText(profile)
        tap("خانه")
        compose.waitForText(HOME_SECTION)
        tap("جستجو")
        compose.waitForText("ستارگان")
        compose.waitForText("میان ستارگان")
    }

    /** J8: a page view reaches the stand-in's analytics host once an API reply allowed it. */
    @Test
    fun pageViewsReachTheAnalyticsHost() {
        compose.waitForText(HOME_SECTION, timeoutMs = 60_000)
        tap("سریال")
        compose.waitUntil(30_000) { TestHost.stub.log.any { it.startsWith("analytics pageview /app/series ") } }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startStub() {
            TestHost.stub
        }
    }
}
