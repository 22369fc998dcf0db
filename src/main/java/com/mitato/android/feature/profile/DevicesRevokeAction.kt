/*
 * Adapts revokeDevice to a (String) -> Unit, forwarding each uuid unchanged.
 */
package com.mitato.android.feature.profile

internal class DevicesRevokeAction(private val receiver: ProfileViewModel) : (String) -> Unit {
    override fun invoke(uuid: String) = receiver.revokeDevice(uuid)
}
