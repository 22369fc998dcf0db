package com.mitato.android.feature.profile

/**
 * Wraps ProfileViewModel.verifyPasswordReset as a two-argument function value, forwarding the
 * identifier and completion callback unchanged.
 */
internal class VerifyPasswordResetAction(private val viewModel: ProfileViewModel) : (String, () -> Unit) -> Unit {
    override fun invoke(identifier: String, onComplete: () -> Unit) {
        viewModel.verifyPasswordReset(identifier, onComplete)
    }
}
