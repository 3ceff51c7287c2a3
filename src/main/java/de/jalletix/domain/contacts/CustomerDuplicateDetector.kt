/*
 * Collects possible duplicate customers of one company by scanning the active customers that
 * CustomerRepository returns and matching them against the given VAT ID, email, customer number
 * and name. The checks run in a fixed order, and a customer matched by several checks keeps only
 * the reason from the first one.
 */
package de.jalletix.domain.contacts

import de.jalletix.data.db.JalleTixDatabase

/**
 * Erkennt mögliche Dubletten vor dem Anlegen eines Kunden: gleiche
 * USt-IdNr., gleiche E-Mail, gleiche Kundennummer, ähnlicher Name.
 * Reiner Read-only-Service.
 */
object CustomerDuplicateDetector {

    /**
     * @param excludeId beim Bearbeiten eines bestehenden Kunden übergeben,
     *   damit der Kunde sich nicht selbst als Dublette meldet.
     */
    fun findDuplicates(
        db: JalleTixDatabase,
        companyId: String,
        name: String?,
        email: String?,
        vatId: String?,
        customerNumber: String?,
        excludeId: String? = null,
    ): List<DuplicateCandidate> {
        // When excludeId is null, no candidate is removed, because every customer id is a non-null
        // String.
        val candidates = CustomerRepository.activeForDuplicateScan(db, companyId)
            .filter { it.id != excludeId }
        val found = linkedMapOf<String, DuplicateCandidate>()

        fun add(customer: Customer, reason: String) {
            // putIfAbsent keeps the first reason, so a customer matched by VAT ID and email is
            // reported once, as "Gleiche USt-IdNr.".
            found.putIfAbsent(customer.id, DuplicateCandidate(customer.id, "${customer.customerNumber} ${customer.displayName}", reason))
        }

        // A blank input skips its check, and candidates must be non-blank too, so two empty values
        // never count as a match.
        if (!vatId.isNullOrBlank()) {
            candidates.filter { !it.vatId.isNullOrBlank() && it.vatId.equals(vatId, ignoreCase = true) }
                .forEach { add(it, "Gleiche USt-IdNr.") }
        }
        if (!email.isNullOrBlank()) {
            candidates.filter { !it.email.isNullOrBlank() && it.email.equals(email, ignoreCase = true) }
                .forEach { add(it, "Gleiche E-Mail-Adresse") }
        }
        if (!customerNumber.isNullOrBlank()) {
            candidates.filter { it.customerNumber.equals(customerNumber, ignoreCase = true) }
                .forEach { add(it, "Gleiche Kundennummer") }
        }
        if (!name.isNullOrBlank()) {
            // The fuzzy name check runs last, so it only adds customers that no exact key has
            // already matched.
            candidates.filter { ContactNameSimilarity.isSimilar(name, it.displayName) }
                .forEach { add(it, "Ähnlicher Name") }
        }
        // The linked map returns candidates in the order they were first matched.
        return found.values.toList()
    }
}
