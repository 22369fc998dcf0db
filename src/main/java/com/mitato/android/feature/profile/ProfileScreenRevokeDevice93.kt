package com.mitato.android.feature.profile

/**
 * Forwards its string argument unchanged to revokeDevice on the captured view model.
 */
internal class ProfileScreenRevokeDevice93(private val receiver: ProfileViewModel) : (String) -> Unit {
    override fun invoke(p0: String) = receiver.revokeDevice(p0)
}
