/*
 * Hashes UTF-8 text, a byte array or a file's contents with SHA-256 and returns lowercase hex. The
 * text overload encodes and then delegates to the byte overload, while files are read in chunks.
 */
package de.jalletix.core.hashing

import java.io.File
import java.security.MessageDigest

/** SHA-256 digests as lower-case hex. */
object Sha256 {

    fun hashHex(text: String): String = hashHex(text.toByteArray(Charsets.UTF_8))

    fun hashHex(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).toHex()

    fun hashHex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        return digest.digest().toHex()
    }

    /**
     * Each byte becomes two hex digits, so every digest yields 64 characters.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
