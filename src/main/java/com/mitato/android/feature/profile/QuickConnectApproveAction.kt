/*
 * Adapts approveQuickConnectPairing to a (String) -> Unit, forwarding each credential unchanged.
 */
package com.mitato.android.feature.profile

internal class QuickConnectApproveAction(private val receiver: ProfileViewModel) :
    (String) -> Unit {
    override fun invoke(credential: String) = receiver.approveQuickConnectPairing(credential)
}
