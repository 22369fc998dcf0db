/*
 * Suspending function object that takes a CoroutineScope and, when invoked, calls
 * loadAvatarOptions on the view model.
 */
package com.mitato.android.feature.profile

import kotlinx.coroutines.CoroutineScope

// A local type of ProfileScreen.
@Suppress("ClassName")
internal class LoadAvatarOptionsLaunch(private val viewModel: ProfileViewModel) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
    viewModel.loadAvatarOptions()
    }
}
