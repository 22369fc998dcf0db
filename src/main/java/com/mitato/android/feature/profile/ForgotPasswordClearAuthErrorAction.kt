/*
 * Wraps ProfileViewModel.clearAuthError as a no-argument callback with no added logic.
 */
package com.mitato.android.feature.profile

internal class ForgotPasswordClearAuthErrorAction(private val viewModel: ProfileViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearAuthError()
    }
}
