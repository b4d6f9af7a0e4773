package org.veldevel.android

import android.content.Context
import android.util.AtomicFile
import org.json.JSONObject
import org.veldevel.policy.ContentFilter
import java.io.File
import java.security.MessageDigest

/**
 * Installs the SRS blocklists the app bundles as assets.
 *
 * The stored copy is replaced from the APK assets whenever it is missing or its SHA-256 differs from the one in the
 * bundled metadata JSON; the asset itself is verified against that hash before it is written.
 */
class ContentBlocklistStore(private val context: Context) {
    /** @return The absolute path to the blocklist file in the no-backup files directory. */
    fun initialPath(category: String = "ads"): String {
        // Only known content filter keys other than safe_search are accepted.
        require(category in ContentFilter.entries.map { it.key } && category != "safe_search")
        val dest = AtomicFile(
            File(File(context.noBackupFilesDir, "blocklists").apply { mkdirs() }, "bundled-$category.srs"),
        )
        val expected = JSONObject(
            context.assets.open("blocklists/$category-metadata.json").bufferedReader().use { it.readText() },
        ).getString("sha256")

        // A missing or unreadable file gives null, which never equals the expected hash, so it
        // gets rewritten.
        if (runCatching { dest.readFully().digest() }.getOrNull() != expected) {
            val bytes = context.assets.open("blocklists/$category.srs").use { it.readBytes() }
            // Throws before anything is written, leaving the stored copy as it was.
            check(bytes.digest() == expected) // Tampered or broken APK.
            // AtomicFile writes aside and swaps in only on finishWrite; failWrite drops the
            // partial write.
            val out = dest.startWrite()
            try {
                out.write(bytes)
                dest.finishWrite(out)
            } catch (e: Exception) {
                dest.failWrite(out)
                throw e
            }
        }
        return dest.baseFile.absolutePath
    }

    /**
     * Lowercase hex, 64 characters; the metadata hash must use the same case to match.
     */
    private fun ByteArray.digest() =
        MessageDigest.getInstance("SHA-256").digest(this).joinToString("") { "%02x".format(it) }
}
