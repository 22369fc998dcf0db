/*
 * Checks that guest votes are clamped into -1..1, cleared by 0 and kept by a second GuestVoteStore
 * on the same Robolectric application context.
 */
package com.mitato.android.core.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GuestVoteStoreTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun votesAreClampedClearedAndSurviveANewStore() {
        val store = GuestVoteStore(context)
        // 5 reads back as 1 and -2 as -1, so values are clamped rather than rejected.
        store.put(3, 5)
        store.put(4, -2)
        store.put(5, 1)
        // Writing 0 over an earlier 1 leaves the vote reading 0.
        store.put(5, 0)
        // Id 0 still reads 0 after a put of 1.
        store.put(0, 1)
        val reopened = GuestVoteStore(context)
        assertEquals(1, reopened.get(3))
        assertEquals(-1, reopened.get(4))
        assertEquals(0, reopened.get(5))
        assertEquals(0, reopened.get(0))
    }
}
