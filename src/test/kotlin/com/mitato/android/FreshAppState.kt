package com.mitato.android

import androidx.lifecycle.ViewModelProvider
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric keeps a class's statics from one test to the next but gives each test a new
 * application and new app folders. Before each test's application is created, this clears the
 * statics that would tie it to an earlier test, as a new process would start without them:
 * AndroidViewModelFactory's shared instance (which holds the first test's application, and so its
 * container), the app's DataStore singletons and download store, and WorkManager's instance (which
 * hold the first test's files).
 */
class FreshAppState : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        DATA_STORES.forEach { (owner, property) ->
            val delegate = Class.forName(owner).getDeclaredField(property).apply { isAccessible = true }.get(null)
            delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
        }
        STATICS.forEach { (owner, field) ->
            Class.forName(owner).getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    private companion object {
        val DATA_STORES = listOf(
            "com.mitato.android.core.auth.AuthSessionStoreKt" to "mitatoAuthSessionDataStore\$delegate",
            "com.mitato.android.core.progress.ProgressRepositoryKt" to "progressDataStore\$delegate",
        )
        val STATICS = listOf(
            "com.mitato.android.core.download.DownloadStore" to "instance",
            "androidx.work.impl.WorkManagerImpl" to "sDefaultInstance",
            "androidx.work.impl.WorkManagerImpl" to "sDelegatedInstance",
        )
    }
}
