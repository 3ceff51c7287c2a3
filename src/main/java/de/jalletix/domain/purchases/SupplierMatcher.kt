/*
 * Resolves a company's supplier contact from a name, VAT id or IBAN, and creates one when nothing
 * matches. findMatch tries VAT id, then IBAN, then name, and returns the first hit with the stage
 * that found it. matchOrCreate calls it first and inserts a supplier only when it returns null.
 */
package de.jalletix.domain.purchases

import de.jalletix.core.ids.IdGenerator
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.domain.contacts.ContactKind
import de.jalletix.domain.contacts.ContactNumberingService
import de.jalletix.domain.session.CompanySession
import kotlin.time.Instant

class SupplierMatcher(
    private val session: CompanySession,
) {

    /**
     * Read from the session on every access, so each call uses whichever database and company the
     * session then holds.
     */
    private val db: JalleTixDatabase get() = session.requireDb()
    private val companyId get() = session.requireCompanyId()

    /**
     * Versucht, ein vorhandenes Lieferanten-Kontaktobjekt zu finden.
     * Drei Stufen in absteigender Sicherheit.
     */
    fun findMatch(
        name: String?,
        vatId: String?,
        iban: String?,
    ): Pair<String, SupplierMatchOutcome>? {
        val suppliers = db.contactsQueries.selectSuppliersByCompany(companyId).executeAsList()

        // Stufe 1: USt-IdNr.
        if (vatId != null) {
            // Compared ignoring case but untrimmed; suppliers without a stored VAT id never match,
            // and among duplicates the first in list order wins.
            val match = suppliers.firstOrNull { it.vat_id?.equals(vatId, ignoreCase = true) == true }
            if (match != null) return match.id to SupplierMatchOutcome.MATCHED_BY_VAT_ID
        }

        // Stufe 2: IBAN
        if (iban != null) {
            // Only spaces are removed on both sides, so "DE12 3456" matches a stored "de123456".
            val normalizedIban = iban.replace(" ", "")
            val match = suppliers.firstOrNull {
                val dbIban = it.iban?.replace(" ", "") ?: return@firstOrNull false
                dbIban.equals(normalizedIban, ignoreCase = true)
            }
            if (match != null) return match.id to SupplierMatchOutcome.MATCHED_BY_IBAN
        }

        // Stufe 3: exakter Name (Fallback)
        if (name != null) {
            // The whole name is compared ignoring case, so a partial name never matches.
            val match = suppliers.firstOrNull { it.name.equals(name, ignoreCase = true) }
            if (match != null) return match.id to SupplierMatchOutcome.MATCHED_BY_NAME
        }

        return null
    }

    /**
     * Findet den besten passenden Lieferanten oder legt einen neuen an.
     * Kein Fuzzy-Matching.
     */
    fun matchOrCreate(
        name: String,
        vatId: String?,
        iban: String?,
        now: Instant,
    ): Pair<String, SupplierMatchOutcome> {
        val existing = findMatch(name, vatId, iban)
        if (existing != null) return existing

        // Captured once so numbering and insert use the same database and company id.
        val db = this.db
        val companyId = this.companyId
        val id = IdGenerator.newId()
        val contactNumber = ContactNumberingService.assignNext(db, companyId, ContactKind.SUPPLIER)
        // The new supplier gets country "DE" and the given VAT id and IBAN; the other optional
        // fields stay null.
        db.contactsQueries.insertSupplier(
            id,
            companyId,
            contactNumber,
            name,
            null,
            null,
            null,
            null,
            vatId,
            null,
            "DE",
            iban,
            null,
            null,
            null,
            null,
            null,
            null,
            false,
            null,
            now,
            now,
        )
        return id to SupplierMatchOutcome.CREATED_NEW
    }
}
