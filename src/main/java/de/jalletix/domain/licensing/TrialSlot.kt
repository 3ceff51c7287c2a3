/*
 * Stores one trial string either in a file or under a key in a secret store; both implementations
 * swallow errors, so read yields null on failure and write quietly does nothing.
 */
package de.jalletix.domain.licensing

import de.jalletix.data.secret.SecretAccessDeniedException
import de.jalletix.data.secret.SecretStore
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

interface TrialSlot {
    fun read(): String?
    fun write(value: String)

    class InFile(private val file: File) : TrialSlot {
        override fun read(): String? = runCatching {
            file.takeIf { it.isFile }?.readText()?.trim()
        }.getOrNull()
        override fun write(value: String) {
            runCatching {
                file.parentFile?.mkdirs()
                // The value goes to a sibling .tmp file first and is then moved over the target,
                // replacing any existing file.
                val tmp = File(file.parentFile, file.name + ".tmp")
                tmp.writeText(value)
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }

    class InSecretStore(
        private val store: SecretStore,
        private val key: String = "de.jalletix.trial",
    ) : TrialSlot {
        /**
         * Set once access is denied; write then skips the store until a later read succeeds and
         * clears it.
         */
        @Volatile private var unavailable = false
        override fun read(): String? = try {
            store.getSecret(key).also { unavailable = false }
        } catch (_: SecretAccessDeniedException) {
            unavailable = true
            null
        } catch (_: Exception) {
            null
        }

        override fun write(value: String) {
            if (unavailable) return
            runCatching { store.setSecret(key, value) }
        }
    }
}
