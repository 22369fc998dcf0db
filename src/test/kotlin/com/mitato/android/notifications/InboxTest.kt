/*
 * Checks the profile page's notifications inbox from start to end. Two personal messages are
 * written straight into the stub store for the newly signed-up user. The test then walks the inbox
 * tabs in the UI and watches the store for their effects. Opening one message must mark only that
 * one read, and read all must mark the other. Deleting must leave the user no notices in the store
 * and an empty tab on screen.
 */
package com.mitato.android.notifications

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mitato.android.MainActivity
import com.mitato.android.TestHost
import com.mitato.android.TestHost.waitForText
import com.mitato.stub.obj
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The notifications inbox of the profile page. */
@RunWith(AndroidJUnit4::class)
class InboxTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** Taps the bottom-bar item or icon with this description once it is on screen. */
    private fun tap(description: String) {
        // onNodeWithContentDescription fails at once when nothing matches, so the node is first
        // awaited for up to 30 seconds.
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(description).performClick()
    }

    /**
     * J29: the fresh, public and personal tabs list the stand-in's notifications; opening a
     * message marks it read, "read all" marks the rest, and the personal ones can be deleted.
     */
    @Test
    fun inboxListsEachTabMarksReadAndDeletesPersonal() {
        val email = TestHost.signUp()
        val userId = TestHost.app.container.authSessionStore.snapshot().user!!.id
        val store = TestHost.stub.store
        // notify appends to notices, so under the same lock the last two entries are the two just
        // added.
        val mine = synchronized(store) {
            store.notify(userId, "message", "پیام اول مدیر", "متن کامل پیام اول.", destination = obj("type" to "message"))
            store.notify(userId, "message", "پیام دوم مدیر", "متن کامل پیام دوم.", destination = obj("type" to "message"))
            store.notices.takeLast(2)
        }
        // The read state of the two messages in order; [true, false] means only the first has been
        // opened.
        fun read() = synchronized(store) { mine.map { userId in it.readBy } }

        // The home page's heading is awaited first, with a longer timeout, because start-up can be
        // slow.
        compose.waitForText("تازه‌های میتاتو", timeoutMs = 60_000)
        tap("پروفایل")
        compose.waitForText("@" + email.substringBefore('@'))
        tap("اعلان‌ها")
        compose.waitForText("پیام اول مدیر")
        compose.onNodeWithText("پیام‌های عمومی").performClick()
        compose.waitForText("قسمت جدید برکینگ بد")
        compose.onNodeWithText("پیام‌های من").performClick()
        compose.waitForText("پیام دوم مدیر")
        compose.onNodeWithText("پیام اول مدیر").performClick()
        compose.waitForText("بستن")
        // Opening a message marks it read on the server side, so the check polls the store rather
        // than the screen.
        compose.waitUntil(30_000) { read() == listOf(true, false) }
        compose.onNodeWithText("بستن").performClick()
        compose.onNodeWithText("خواندن همه").performClick()
        compose.waitUntil(30_000) { read() == listOf(true, true) }
        compose.onNodeWithText("حذف نوتیف‌ها").performClick()
        compose.waitForText("حذف")
        compose.onNodeWithText("حذف").performClick()
        compose.waitForText("اعلانی در این بخش وجود ندارد")
        compose.waitUntil(30_000) { synchronized(store) { store.notices.none { it.userId == userId } } }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startStub() {
            TestHost.stub
        }
    }
}
