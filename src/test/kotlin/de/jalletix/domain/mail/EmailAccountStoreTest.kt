/*
 * Checks that EmailAccountStore keeps an account in preferences and its password in a secret
 * store, and that configured() joins the two for sending. The second test switches the secret
 * store to deny access.
 */
package de.jalletix.domain.mail

import de.jalletix.data.secret.DenyingSecretStore
import de.jalletix.domain.licensing.inMemoryPreferences
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class EmailAccountStoreTest {
    /**
     * The second test sets denyAll on this store to stand for a locked keychain.
     */
    private val secrets = DenyingSecretStore()
    private val store = EmailAccountStore(inMemoryPreferences(), secrets)

    @Test
    fun `an account set up from a provider preset is read back with its password for sending`() {
        // The address has spaces on both sides, and the read-back username shows they are trimmed.
        // The GMX preset supplies port 587 and STARTTLS.
        store.save(EmailAccount(senderName = "Firma GmbH", address = " buero@gmx.example ").withProvider(MailProvider.GMX), "geheim")

        val configured = store.configured()!!
        assertEquals(MailProvider.GMX, configured.account.provider)
        assertEquals(587, configured.account.port)
        assertEquals(MailSecurity.STARTTLS, configured.account.security)
        assertEquals("buero@gmx.example", configured.account.effectiveUsername)
        assertEquals("geheim", configured.password)

        // After saving with an empty password, configured() returns null, so an account without a
        // password does not count as set up.
        store.save(configured.account, "")
        assertNull(store.configured())
    }

    @Test
    fun `a locked keychain is told apart from a missing account`() {
        secrets.denyAll = true
        // With access denied and no account saved, the result is still null. Only once an account
        // exists does the denied read raise MailPasswordUnavailableException.
        assertNull(store.configured())
        store.save(EmailAccount(address = "buero@firma.example", host = "smtp.firma.example"))
        assertFailsWith<MailPasswordUnavailableException> { store.configured() }
    }
}
