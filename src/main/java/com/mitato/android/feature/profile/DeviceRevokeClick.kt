/*
 * Click handler for one device card that passes that device's UUID to onRevoke.
 */
package com.mitato.android.feature.profile

import com.mitato.android.core.model.AccountDevice

internal class DeviceRevokeClick(
    private val onRevoke: (String) -> Unit,
    private val device: AccountDevice,
) : () -> Unit {
    override fun invoke() {
        onRevoke(device.deviceUuid)
    }
}
