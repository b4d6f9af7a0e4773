package org.veldevel.android

import android.content.Context
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * One secret text kept AES-256-GCM encrypted in a file of the app's private files (by default the
 * imported profile link). The file holds the 12-byte nonce and then the ciphertext; the domain is
 * bound in as associated data, so a file cannot be read under another vault's domain. The key
 * lives in the app's private no-backup files, one per domain.
 */
class ProfileVault(
    context: Context,
    file: String = "profile.bin",
    private val domain: String = "sang-profile-aes256-v1",
) {
    private val target = File(context.filesDir, file)
    private val keyFile = File(context.noBackupFilesDir, "$domain.key")

    /** Null when nothing is stored; throws when the file cannot be decrypted. */
    @Synchronized
    fun read(): String? {
        if (!target.exists()) return null
        val bytes = target.readBytes()
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, bytes, 0, NONCE_BYTES))
        cipher.updateAAD(domain.toByteArray(Charsets.UTF_8))
        return String(cipher.doFinal(bytes, NONCE_BYTES, bytes.size - NONCE_BYTES), Charsets.UTF_8)
    }

    /** Replaces the stored text; the new file is written aside and then renamed over the old one. */
    @Synchronized
    fun write(value: String) {
        val nonce = ByteArray(NONCE_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, nonce))
        cipher.updateAAD(domain.toByteArray(Charsets.UTF_8))
        val sealed = nonce + cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        val pending = File(target.path + ".tmp")
        pending.writeBytes(sealed)
        check(pending.renameTo(target))
    }

    @Synchronized
    fun delete() {
        if (target.exists()) check(target.delete())
    }

    /** The domain's key, made on first use. */
    private fun key(): SecretKey {
        if (!keyFile.exists()) {
            val fresh = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
            keyFile.parentFile?.mkdirs()
            keyFile.writeBytes(fresh.encoded)
        }
        return SecretKeySpec(keyFile.readBytes(), "AES")
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val NONCE_BYTES = 12
        const val TAG_BITS = 128
    }
}
