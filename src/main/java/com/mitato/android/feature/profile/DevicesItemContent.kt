/*
 * Draws the device card at a given index, marks whether it is the current device and wires its
 * revoke action to onRevoke.
 */
package com.mitato.android.feature.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mitato.android.core.model.AccountDevice

internal class DevicesItemContent(
    private val items: List<AccountDevice>,
    private val currentDeviceUuid: String?,
    private val onRevoke: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val device = items[index]
        // When currentDeviceUuid is null, no card is marked current.
        val isCurrent = device.deviceUuid == currentDeviceUuid
        // Reused across recompositions until onRevoke or the device changes.
        val revokeDevice = remember(onRevoke, device) {
            DeviceRevokeClick(onRevoke, device)
        }
        DeviceCard(device = device, isCurrent = isCurrent, onRevoke = revokeDevice)
    }
}
