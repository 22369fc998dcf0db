/*
 * Wraps ProfileViewModel.requestPasswordReset as a two-argument function value, forwarding the
 * identifier and completion callback unchanged.
 */
package com.mitato.android.feature.profile

internal class RequestPasswordResetAction(private val viewModel: ProfileViewModel) : (String, () -> Unit) -> Unit {
    override fun invoke(identifier: String, onComplete: () -> Unit) {
        viewModel.requestPasswordReset(identifier, onComplete)
    }
}
