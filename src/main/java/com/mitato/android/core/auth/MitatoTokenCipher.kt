package com.mitato.android.core.auth

import android.content.Context
import android.util.Base64
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts the session tokens with AES-GCM. The key is a random 256-bit value kept in the app's
 * private no-backup storage, so a restored backup of the session store cannot be decrypted on
 * another install. Ciphertext is Base64 of the 12-byte IV followed by the sealed bytes.
 */
class MitatoTokenCipher(private val context: Context) {
    private val key: SecretKeySpec by lazy { SecretKeySpec(loadOrCreateKey(), "AES") }

    fun encrypt(plain: String): String {
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        return Base64.encodeToString(iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /** "" for anything that does not decrypt, which the session store reads as logged out. */
    fun decryptOrEmpty(encoded: String): String = runCatching {
        if (encoded.isBlank()) return ""
        val bytes = Base64.decode(encoded, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES))
        String(cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES), Charsets.UTF_8)
    }.getOrDefault("")

    private fun loadOrCreateKey(): ByteArray = synchronized(lock) {
        val file = File(context.noBackupFilesDir, KEY_FILE)
        file.takeIf { it.isFile }?.readBytes()?.takeIf { it.size == KEY_BYTES }?.let { return it }
        // A missing or damaged key is replaced; tokens sealed with the old one then read as
        // logged out.
        ByteArray(KEY_BYTES).also(random::nextBytes).also(file::writeBytes)
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val KEY_FILE = "mitato_token_key_v1"
        const val KEY_BYTES = 32
        const val IV_BYTES = 12
        const val TAG_BITS = 128
        val random = SecureRandom()
        val lock = Any()
    }
}
