/*
 * Wraps ProfileViewModel.commitPasswordReset as a two-argument function value, forwarding the
 * identifier and completion callback unchanged.
 */
package com.mitato.android.feature.profile

internal class CommitPasswordResetAction(private val viewModel: ProfileViewModel) : (String, () -> Unit) -> Unit {
    override fun invoke(identifier: String, onComplete: () -> Unit) {
        viewModel.commitPasswordReset(identifier, onComplete)
    }
}
