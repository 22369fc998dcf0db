/*
 * Keeps a random per-install UUID in private shared preferences and pairs it with a device name
 * built from the manufacturer and model.
 */
package com.mitato.android.core.account

import android.content.Context
import android.os.Build
import com.mitato.android.core.model.DeviceIdentityPayload
import java.util.UUID

class DeviceIdentity(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("mitato_device", Context.MODE_PRIVATE)
    val uuid: String by lazy {
        // A missing or blank stored value is replaced by a fresh UUID, which is saved
        // asynchronously.
        preferences.getString(KEY_UUID, null)?.takeIf(String::isNotBlank) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString(KEY_UUID, it).apply()
        }
    }

    fun payload(): DeviceIdentityPayload {
        val manufacturer = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        // Blank parts and case-insensitive duplicates are dropped, e.g. "Foo" and "foo" give
        // "Foo"; if nothing is left, the name is "Android".
        val name = listOf(manufacturer, model)
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase() }
            .joinToString(" ")
            .ifBlank { "Android" }
        return DeviceIdentityPayload(uuid, name.take(120), "android", "1.0.24")
    }

    private companion object {
        const val KEY_UUID = "uuid"
    }
}
