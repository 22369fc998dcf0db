package com.mitato.android.shell

import androidx.lifecycle.ViewModelProvider
import org.junit.rules.ExternalResource

/**
 * The host's part for AndroidViewModels: ViewModelProvider.AndroidViewModelFactory keeps the first
 * Application it is given in a static, and Robolectric makes a new Application for each test, so
 * without this the view models of a later test in the JVM get an earlier test's container (its
 * signed-out session). Runs before the activity rule (order 0).
 */
class FreshApplicationRule : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
    }
}
