/*
 * Drives MainActivity through a Compose test rule against the stub server in TestHost, signing up
 * a fresh user in each test and reaching pages with the account helpers from LibraryTest. Each
 * test acts on the UI, then polls the stub's store under its lock until the account record shows
 * the change, and finally reopens a page to check that the app shows the saved value again. field
 * finds a text input by the label it shows. back sends the system back press so the test returns
 * to the settings list between pages.
 */
package com.mitato.android.settings

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mitato.android.MainActivity
import com.mitato.android.TestHost
import com.mitato.android.TestHost.waitForText
import com.mitato.android.library.LibraryTest.Companion.account
import com.mitato.android.library.LibraryTest.Companion.openAccountPage
import com.mitato.android.library.LibraryTest.Companion.openSetting
import com.mitato.stub.Comment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The account's own settings, signed in, through the account menu. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AccountSettingsTest {
    /**
     * A new MainActivity is launched for each test, so each test starts from its own fresh
     * sign-up.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * J41: the public preview, opened first, shows each tab's own content; profile edits and privacy
     * are saved and shown again, a bad value gets the server's message, the preview follows.
     */
    @Test
    fun profileAndPrivacyAreSavedAndPreviewed() {
        // The test later polls this object's fields directly, so it has to be the store's own
        // record; every read is made under the store's lock.
        val account = account(TestHost.signUp())
        // The lock is needed because the stub server changes the same store while handling the
        // app's requests.
        synchronized(TestHost.stub.store) {
            val store = TestHost.stub.store
            // This seeds one comment by this user so that the preview's comments tab has content
            // of its own to show.
            store.comments += Comment(store.newCommentId(), "title", 104, 0, account.id, "دیدگاه عمومی آزمون", false, 0, 4.0, System.currentTimeMillis())
        }
        // The preview is opened before any edit, so the tabs show the account as it was just after
        // sign-up.
        compose.openAccountPage("پروفایل عمومی")
        // Each tab click waits for content that only that tab shows: an empty state here, the
        // seeded comment next, and then an empty lists state.
        compose.onNodeWithText("پسندیده‌ها").performClick()
        compose.waitForText("پسندیده‌ای برای نمایش نیست")
        compose.onNodeWithText("دیدگاه‌ها").performClick()
        compose.waitForText("دیدگاه عمومی آزمون")
        compose.onNodeWithText("لیست‌ها").performClick()
        compose.waitForText("لیست عمومی وجود ندارد")
        back()
        compose.openSetting("ویرایش پروفایل")
        compose.waitForText("نام نمایشی")
        // performTextReplacement clears any prefilled value first, where typing would add to it.
        field("نام نمایشی").performTextReplacement("نام تازه آزمون")
        field("درباره من").performTextReplacement("درباره من برای آزمون")
        compose.onNodeWithText("ذخیره").performClick()
        // This waits on the server's record rather than the screen, so the save is known to have
        // reached the stub.
        compose.waitUntil(30_000) { synchronized(TestHost.stub.store) { account.name == "نام تازه آزمون" && account.biography == "درباره من برای آزمون" } }
        compose.waitForText("تنظیمات حساب")
        compose.openSetting("ویرایش پروفایل")
        // Reopening the editor and finding the new name shows that the form is filled from the
        // saved account.
        compose.waitForText("نام تازه آزمون")
        field("سال تولد").performTextReplacement("1370")
        // Month 13 is out of range, so the server rejects the whole save and its message is shown.
        field("ماه").performTextReplacement("13")
        field("روز").performTextReplacement("5")
        compose.onNodeWithText("ذخیره").performClick()
        compose.waitForText("تاریخ تولد معتبر نیست.")
        // The rejected save leaves birth at listOf(0, 0, 0), the value it had before the save.
        assertEquals(listOf(0, 0, 0), account.birth)
        back()

        compose.openSetting("حریم خصوصی")
        compose.waitForText("پسندیده‌ها")
        // Saved titles are hidden first (the first switch), then the whole profile is made private.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        compose.onNodeWithText("پروفایل خصوصی").performClick()
        compose.onNodeWithText("ذخیره").performClick()
        // Both conditions must hold: visibility comes from the private switch and
        // sections["bookmarks"] from the first toggle.
        compose.waitUntil(30_000) { synchronized(TestHost.stub.store) { account.visibility == "private" && account.sections["bookmarks"] == false } }
        compose.waitForText("تنظیمات حساب")
        compose.openSetting("حریم خصوصی")
        compose.waitForText("پروفایل خصوصی")
        // Once the profile is private, the page no longer shows the per-section rows.
        assertTrue(compose.onAllNodesWithText("پسندیده‌ها").fetchSemanticsNodes().isEmpty())
        back()
        compose.openSetting("پروفایل عمومی")
        // The preview now follows the privacy setting and shows the private-account message
        // instead of the tabs.
        compose.waitForText("این حساب خصوصی است")
    }

    /** J42: an avatar chosen from the options is set. */
    @Test
    fun chosenAvatarIsSet() {
        val account = account(TestHost.signUp())
        compose.openAccountPage("تصویر یا آواتار")
        // Waiting for exactly six options makes the index in the next line stable.
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("آواتار").fetchSemanticsNodes().size == 6 }
        // Index 3 is the fourth option, which the stub must map to avatarChoice cinema-1.
        compose.onAllNodesWithContentDescription("آواتار")[3].performClick()
        compose.onNodeWithText("انتخاب آواتار").performClick()
        compose.waitUntil(30_000) { synchronized(TestHost.stub.store) { account.avatarChoice == "cinema-1" } }
    }

    /**
     * J43: the password changes with the right current password and not with a wrong one; the change
     * signs the app out, and the new password signs in.
     */
    @Test
    fun passwordChangeNeedsTheCurrentPassword() {
        val account = account(TestHost.signUp())
        compose.openAccountPage("تغییر رمز عبور")
        compose.waitForText("رمز عبور فعلی")
        field("رمز عبور فعلی").performTextReplacement("wrong-password")
        field("رمز عبور جدید").performTextReplacement("new-password-1")
        // The page title has the same text, so the match is narrowed to clickable nodes and the
        // last of them is taken.
        compose.onAllNodes(hasText("تغییر رمز عبور") and hasClickAction()).onLast().performClick()
        compose.waitForText("رمز عبور فعلی درست نیست.")
        // Only the current password is replaced; the new password field keeps new-password-1 from
        // the failed try.
        field("رمز عبور فعلی").performTextReplacement(TestHost.PASSWORD)
        compose.onAllNodes(hasText("تغییر رمز عبور") and hasClickAction()).onLast().performClick()
        compose.waitUntil(30_000) { synchronized(TestHost.stub.store) { TestHost.stub.store.passwordMatches(account, "new-password-1") } }
        // A successful change signs the app out, so the sign-in prompt appears.
        compose.waitForText("ورود به حساب")
        compose.onNodeWithText("ورود به حساب").performClick()
        field("نام کاربری، ایمیل یا موبایل").performTextInput(account.email)
        field("رمز عبور").performTextInput("new-password-1")
        compose.onNodeWithText("ورود").performClick()
        // The account's handle is shown only after a successful sign-in with the new password.
        compose.waitForText("@" + account.username)
    }

    /**
     * The match uses the field's visible text, so the label must appear in that text.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun back() = compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /**
     * startStub reads TestHost.stub once before any test, so the stub exists before the first
     * activity launch.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun startStub() {
            TestHost.stub
        }
    }
}
