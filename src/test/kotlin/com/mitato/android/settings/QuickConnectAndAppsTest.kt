package com.mitato.android.settings

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mitato.android.MainActivity
import com.mitato.android.TestHost
import com.mitato.android.TestHost.waitForText
import com.mitato.android.library.LibraryTest.Companion.account
import com.mitato.android.library.LibraryTest.Companion.openAccountPage
import com.mitato.android.library.LibraryTest.Companion.openSetting
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Quick connect and the apps config, signed in, through the account menu. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class QuickConnectAndAppsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()


    /** J45: quick connect shows the stand-in's ticket code and approves a TV's pairing code. */
    @Test
    fun quickConnectShowsTicketAndApprovesPairing() {
        val account = account(TestHost.signUp())
        val store = TestHost.stub.store
        compose.openAccountPage("اتصال سریع")
        compose.waitUntil(30_000) { synchronized(store) { store.tickets.any { it.userId == account.id } } }
        compose.waitForText(synchronized(store) { store.tickets.last { it.userId == account.id }.code })
        val credential = TestHost.stub.createPairing()
        val pairing = synchronized(store) { store.pairings.first { it.credential == credential } }
        compose.onNode(hasSetTextAction()).performTextReplacement(pairing.code)
        compose.onNodeWithText("تأیید اتصال").performClick()
        compose.waitUntil(30_000) { synchronized(store) { pairing.status == "approved" } }
    }

    /** J47: the apps page shows the newer release, and the social page the apps config's links. */
    @Test
    fun appsPageAndSocialLinksComeFromTheAppsConfig() {
        TestHost.signUp()
        compose.openAccountPage("به‌روزرسانی برنامه")
        compose.waitForText("نسخهٔ جدید هکس آماده است")
        compose.waitForText("1.1.0", substring = true)
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.openSetting("شبکه‌های اجتماعی")
        compose.waitForText("تلگرام میتاتو")
        compose.waitForText("اینستاگرام میتاتو")
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startStub() {
            TestHost.stub
        }
    }
}
