package com.mitato.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mitato.android.TestHost.HOME_SECTION
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** J1: the app starts against the stand-in, and the loader gives way to Home with its sections. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsHomeWithTheStandInSectionsAndTheBottomBar() {
        compose.waitUntil(60_000) { compose.onAllNodesWithText(HOME_TAB).fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(60_000) { compose.onAllNodesWithText(HOME_SECTION).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
        TestHost.screenshot(compose.activity, File("target/screenshots/start.png"))
    }

    companion object {
        /** The Home tab's label in the bottom bar (RootTab). */
        const val HOME_TAB = "خانه"

        @BeforeClass
        @JvmStatic
        fun startStub() {
            TestHost.stub
        }
    }
}
