/*
 * Keeps secrets in a Properties file, loaded once at construction and rewritten whole after each
 * change; the instance lock keeps reads and rewrites from interleaving.
 */
package de.jalletix.data.secret

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.Properties

/**
 * A plain `java.util.Properties` file holding secrets — a less-secure dev secret store.
 * 0600 POSIX perms best-effort.
 */
class SandboxSecretStore(private val file: File) : SecretStore {
    /**
     * A missing file yields an empty store; reads afterwards use only this in-memory copy.
     */
    private val props = Properties().apply {
        if (file.isFile) FileInputStream(file).use { load(it) }
    }

    @Synchronized override fun getSecret(key: String): String? = props.getProperty(key)

    @Synchronized override fun setSecret(key: String, value: String) {
        props.setProperty(key, value)
        save()
    }

    @Synchronized override fun deleteSecret(key: String) {
        // Skips rewriting the file when the key was absent.
        if (props.remove(key) != null) save()
    }

    private fun save() {
        file.parentFile?.mkdirs()
        FileOutputStream(file).use {
            props.store(it, "JalleTix sandbox secrets (test/dev data root only)")
        }
        // Permissions are set after writing, and a failure here, such as on non-POSIX file
        // systems, is ignored.
        runCatching { Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------")) }
    }
}
