package com.mitato.android.browse

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mitato.android.MainActivity
import com.mitato.android.TestHost
import com.mitato.android.TestHost.awaitHome
import com.mitato.android.TestHost.waitForText
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** J11: the title info sheet opened from a Home card. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class TitleInfoSheetTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** Home, with the push prompt declined so that it stays away. */
    private fun awaitHome() {
        TestHost.declinePushPrompt()
        compose.awaitHome()
    }

    /** J11: the info button of a title card opens the sheet with the title's public info. */
    @Test
    fun infoSheetShowsTheTitlesPublicInfo() {
        awaitHome()
        // The first card of "تازه‌های میتاتو" is the most recently updated title, Interstellar.
        compose.onAllNodesWithContentDescription("اطلاعات").onFirst().performClick()
        compose.waitForText("PG-13")
        compose.waitForText("گروهی از فضانوردان", substring = true)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startStub() {
            TestHost.stub
        }
    }
}
