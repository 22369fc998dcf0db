/*
 * Tests, against TestHost's stub server, the account pages for devices, quick connect and app
 * updates with social links. Each test signs up, opens a page through the LibraryTest helpers and
 * then acts on the UI. It checks the outcome in the stub's store, read under its lock, or in the
 * app's own auth session store. waitWhileIdling polls those conditions while the app settles.
 */
package com.mitato.android.settings

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mitato.android.MainActivity
import com.mitato.android.TestHost
import com.mitato.android.TestHost.waitForText
import com.mitato.android.TestHost.waitWhileIdling
import com.mitato.android.library.LibraryTest.Companion.account
import com.mitato.android.library.LibraryTest.Companion.openAccountPage
import com.mitato.android.library.LibraryTest.Companion.openSetting
import com.mitato.stub.obj
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Devices, quick connect and the apps config, signed in, through the account menu. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class QuickConnectAndAppsTest {
    /**
     * A fresh MainActivity is launched for each test.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()


    /** J44: this and another device are listed; the other is revoked; log out of all ends every session. */
    @Test
    fun devicesAreListedRevokedAndAllLoggedOut() {
        val account = account(TestHost.signUp())
        val store = TestHost.stub.store
        // This adds a second session for the account under device uuid tv-living-room, so the
        // devices page lists two devices.
        synchronized(store) { store.openSession(account, obj("uuid" to "tv-living-room", "name" to "تلویزیون پذیرایی", "platform" to "android_tv")) }
        compose.openAccountPage("دستگاه‌ها")
        compose.waitForText("تلویزیون پذیرایی")
        compose.waitForText("همین دستگاه")
        compose.onNodeWithText("خروج").performClick()
        // The row only disappears after the stub has dropped that uuid, so the server check comes
        // first.
        compose.waitWhileIdling { synchronized(store) { "tv-living-room" !in store.devices } }
        compose.waitUntil(30_000) { compose.onAllNodesWithText("تلویزیون پذیرایی").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("خروج از همه دستگاه‌ها").performClick()
        // Ending every session has to clear them on the server and also clear the app's local
        // login.
        compose.waitWhileIdling { synchronized(store) { store.sessions.none { it.userId == account.id } } }
        compose.waitWhileIdling { !TestHost.app.container.authSessionStore.snapshot().loggedIn }
    }

    /** J45: quick connect shows the stand-in's ticket code and approves a TV's pairing code. */
    @Test
    fun quickConnectShowsTicketAndApprovesPairing() {
        val account = account(TestHost.signUp())
        val store = TestHost.stub.store
        compose.openAccountPage("اتصال سریع")
        // The ticket is issued when the page opens, so its code can only be read after it exists.
        compose.waitWhileIdling { synchronized(store) { store.tickets.any { it.userId == account.id } } }
        // last takes the newest ticket for this user, in case opening the page issued more than
        // one.
        compose.waitForText(synchronized(store) { store.tickets.last { it.userId == account.id }.code })
        // createPairing returns only the credential, so the pairing is looked up by it to get the
        // code a TV would show.
        val credential = TestHost.stub.createPairing()
        val pairing = synchronized(store) { store.pairings.first { it.credential == credential } }
        compose.onNode(hasSetTextAction()).performTextReplacement(pairing.code)
        compose.onNodeWithText("تأیید اتصال").performClick()
        compose.waitWhileIdling { synchronized(store) { pairing.status == "approved" } }
    }

    /** J47: the apps page shows the newer release, and the social page the apps config's links. */
    @Test
    fun appsPageAndSocialLinksComeFromTheAppsConfig() {
        TestHost.signUp()
        compose.openAccountPage("به‌روزرسانی برنامه")
        compose.waitForText("نسخهٔ جدید هکس آماده است")
        // With substring set, the version only has to appear somewhere inside a longer text.
        compose.waitForText("1.1.0", substring = true)
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.openSetting("شبکه‌های اجتماعی")
        // The social page shows the link labels from the apps config that the stub serves.
        compose.waitForText("تلگرام میتاتو")
        compose.waitForText("اینستاگرام میتاتو")
    }

    /**
     * Reading TestHost.stub before any test creates the stub before an activity starts.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun startStub() {
            TestHost.stub
        }
    }
}
