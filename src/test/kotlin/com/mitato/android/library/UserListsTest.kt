/*
 * Drives a user list through its whole life in MainActivity's UI and checks each step in
 * TestHost.stub's store, not only on screen. The test signs up, opens my lists from the account
 * menu and creates a private list with four titles picked by search. It then renames the list,
 * makes it public, adds a fifth title, removes the first and deletes the list. Every UI step is
 * followed by a waitUntil on the store, because the app's writes reach it asynchronously.
 */
package com.mitato.android.library

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mitato.android.MainActivity
import com.mitato.android.TestHost
import com.mitato.android.TestHost.waitForText
import com.mitato.android.library.LibraryTest.Companion.account
import com.mitato.android.library.LibraryTest.Companion.openAccountPage
import com.mitato.stub.UserList
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** J40: the account's lists, signed in, through my lists. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class UserListsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** J40: create with a name, visibility and four searched titles; rename, revisibility, add, remove, delete. */
    @Test
    fun listIsCreatedEditedAndDeleted() {
        val account = account(TestHost.signUp())
        // Returns the first list the signed-up account owns, read under the store's lock like
        // every store access in these tests; it is null before creation and after deletion.
        fun list(): UserList? = synchronized(TestHost.stub.store) { TestHost.stub.store.lists.values.firstOrNull { it.ownerId == account.id } }

        compose.openAccountPage("لیست‌های من")
        compose.waitForText("لیستی نساختی")
        compose.onNodeWithContentDescription("ساخت لیست").performClick()
        compose.waitForText("ساخت لیست جدید")
        compose.onNode(hasSetTextAction()).performTextReplacement("بهترین فیلم‌های کلاسیک من")
        compose.onNodeWithText("خصوصی").performClick()
        compose.onNodeWithText("ساخت لیست و انتخاب عنوان‌ها").performClick()
        // Each partial query must bring its full title into the results before the first match is
        // tapped. The picking order here is the order the saved items are expected in, ids 101 to
        // 104.
        mapOf("شاوش" to "رستگاری در شاوشنک", "پدرخو" to "پدرخوانده", "نادر" to "جدایی نادر از سیمین", "ستارگ" to "میان ستارگان").forEach { (query, title) ->
            compose.onNode(hasSetTextAction()).performTextReplacement(query)
            compose.waitForText(title)
            compose.onAllNodesWithText(title).onFirst().performClick()
        }
        // The selected count is only part of a longer text, hence the substring match.
        compose.waitForText("4 انتخاب‌شده", substring = true)
        compose.onNodeWithText("ذخیره لیست").performClick()
        compose.waitUntil(30_000) { list()?.items == listOf(101, 102, 103, 104) }
        check(list()!!.visibility == "private")

        compose.waitForText("حذف لیست")
        // On the edit page the first text field holds the name; the second, used below, searches
        // for titles to add.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("بهترین فیلم‌های کلاسیک سینما")
        compose.onNodeWithText("عمومی").performClick()
        compose.onNodeWithText("ذخیره").performClick()
        compose.waitUntil(30_000) { list()?.let { it.title == "بهترین فیلم‌های کلاسیک سینما" && it.visibility == "public" } == true }

        // A search here offers an add action, and the added title goes to the end of the items.
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("تلماس")
        compose.waitForText("افزودن")
        compose.onNodeWithText("افزودن").performClick()
        compose.waitUntil(30_000) { list()?.items == listOf(101, 102, 103, 104, 105) }
        // Waits for five remove buttons, one per item, so the first one tapped removes 101, as the
        // next check expects.
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("حذف از لیست").fetchSemanticsNodes().size == 5 }
        compose.onAllNodesWithContentDescription("حذف از لیست").onFirst().performClick()
        compose.waitUntil(30_000) { list()?.items == listOf(102, 103, 104, 105) }

        // Deleting removes the list from the store, so list() turns null.
        compose.onNodeWithText("حذف لیست").performClick()
        compose.waitUntil(30_000) { list() == null }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startStub() {
            // Reading TestHost.stub makes it ready before the first test; the value itself is not
            // used.
            TestHost.stub
        }
    }
}
