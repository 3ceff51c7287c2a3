/*
 * Checks that SandboxSecretStore keeps its values in the given properties file. A fresh instance
 * on the same file reads what an earlier instance set, and a delete made through one instance is
 * missing for the next.
 */
package de.jalletix.data

import de.jalletix.data.secret.SandboxSecretStore
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class SandboxSecretStoreTest {

    @Test
    fun `the file store keeps a secret for the next run and forgets a deleted one`() {
        val file = File(Files.createTempDirectory("secrets").toFile(), "sandbox-secrets.properties")
        SandboxSecretStore(file).apply {
            setSecret("company-key/c1", "00ff")
            setSecret("smtp/password", "geheim")
        }
        val next = SandboxSecretStore(file)
        assertEquals("00ff", next.getSecret("company-key/c1"))
        next.deleteSecret("smtp/password")
        assertNull(SandboxSecretStore(file).getSecret("smtp/password"))
    }
}
