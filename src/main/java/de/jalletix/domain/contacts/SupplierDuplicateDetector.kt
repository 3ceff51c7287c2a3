/*
 * Finds active suppliers of one company that match given identifying values, reporting each match
 * once with a German reason text. The suppliers are loaded once from SupplierRepository, dropping
 * excludeId so an edited supplier does not match itself. Each non-blank input is then compared in
 * turn against that list.
 */
package de.jalletix.domain.contacts

import de.jalletix.data.db.JalleTixDatabase

/** Erkennt mögliche Dubletten nach Name ähnlich, E-Mail, USt-IdNr., Lieferantennummer, IBAN. */
object SupplierDuplicateDetector {

    fun findDuplicates(
        db: JalleTixDatabase,
        companyId: String,
        name: String?,
        email: String?,
        vatId: String?,
        supplierNumber: String?,
        iban: String? = null,
        excludeId: String? = null,
    ): List<DuplicateCandidate> {
        val all = SupplierRepository.activeForDuplicateScan(db, companyId)
            .filter { it.id != excludeId }
        val found = mutableMapOf<String, DuplicateCandidate>()
        // putIfAbsent keeps the first reason found, so the check order sets priority: VAT ID,
        // email, IBAN, supplier number, then name. A supplier matching both VAT ID and email is
        // listed only as "Gleiche USt-IdNr.".
        fun add(s: Supplier, reason: String) {
            found.putIfAbsent(s.id, DuplicateCandidate(s.id, "${s.supplierNumber} ${s.name}", reason))
        }
        if (!vatId.isNullOrBlank()) {
            all.filter { !it.vatId.isNullOrBlank() && it.vatId.equals(vatId, ignoreCase = true) }
                .forEach { add(it, "Gleiche USt-IdNr.") }
        }
        if (!email.isNullOrBlank()) {
            all.filter { !it.email.isNullOrBlank() && it.email.equals(email, ignoreCase = true) }
                .forEach { add(it, "Gleiche E-Mail-Adresse") }
        }
        if (!iban.isNullOrBlank()) {
            // Spaces are stripped on both sides, so "DE12 3456" matches "de123456".
            all.filter { !it.iban.isNullOrBlank() && it.iban!!.replace(" ", "").equals(iban.replace(" ", ""), ignoreCase = true) }
                .forEach { add(it, "Gleiche IBAN") }
        }
        if (!supplierNumber.isNullOrBlank()) {
            all.filter { it.supplierNumber.equals(supplierNumber, ignoreCase = true) }
                .forEach { add(it, "Gleiche Lieferantennummer") }
        }
        if (!name.isNullOrBlank()) {
            all.filter { ContactNameSimilarity.isSimilar(name, it.name) }
                .forEach { add(it, "\u00c4hnlicher Name") }
        }
        // mutableMapOf keeps insertion order, so matches from earlier checks come first.
        return found.values.toList()
    }
}
