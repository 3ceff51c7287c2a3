package de.jalletix.domain.contacts

import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.IdGenerator
import de.jalletix.data.Contact_person
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.tx.TransactionRunner
import de.jalletix.domain.audit.AuditLog
import de.jalletix.domain.audit.AuditOperation
import kotlin.time.Instant

object CustomerRepository {

    /**
     * Returns the address id the customer row should reference. With an existing id the row is
     * updated in place and keeps that id; without one a row with a new id is inserted. Callers
     * pass the current billing or shipping id, so each slot keeps its row across edits.
     */
    fun upsertAddress(db: JalleTixDatabase, existingId: String?, input: AddressInput?): String? {
        // A null input returns null even when existingId is set, so an update stores no reference
        // for that slot; the earlier address row is not touched here.
        if (input == null) return null
        return if (existingId != null) {
            db.contactsQueries.updateAddress(
                input.street, input.addressLine2, input.postalCode, input.city, input.countryCode, existingId,
            )
            existingId
        } else {
            val id = IdGenerator.newId()
            db.contactsQueries.insertAddress(
                id, input.street, input.addressLine2, input.postalCode, input.city, input.countryCode,
            )
            id
        }
    }

    fun getAddress(db: JalleTixDatabase, id: String?): Address? {
        if (id == null) return null
        // An address id with no matching row yields null rather than an error.
        val row = db.contactsQueries.selectAddressById(id).executeAsOneOrNull() ?: return null
        return Address(
            id = row.id, street = row.street, addressLine2 = row.address_line2,
            postalCode = row.postal_code, city = row.city, countryCode = row.country_code,
        )
    }

    /**
     * The enum columns are read with valueOf, so a stored name matching no constant throws
     * IllegalArgumentException. Null invoice_format and payment_terms_days stay null. Each call
     * makes up to two address queries, one per non-null id, so list methods cost one query plus up
     * to two per customer.
     */
    fun toDomain(db: JalleTixDatabase, row: de.jalletix.data.Customer): de.jalletix.domain.contacts.Customer =
        de.jalletix.domain.contacts.Customer(
            id = row.id,
            companyId = row.company_id,
            customerNumber = row.customer_number,
            type = ContactType.valueOf(row.type),
            companyName = row.company_name,
            firstName = row.first_name,
            lastName = row.last_name,
            billingAddress = getAddress(db, row.billing_address_id),
            shippingAddress = getAddress(db, row.shipping_address_id),
            email = row.email,
            phone = row.phone,
            website = row.website,
            vatId = row.vat_id,
            taxNumber = row.tax_number,
            countryCode = row.country_code,
            language = row.language,
            currency = row.currency,
            paymentTermsDays = row.payment_terms_days?.toInt(),
            taxHandling = TaxHandling.valueOf(row.tax_handling),
            leitwegId = row.leitweg_id,
            invoiceFormat = row.invoice_format?.let { InvoiceFormat.valueOf(it) },
            notes = row.notes,
            archived = row.archived,
            mergedIntoId = row.merged_into_id,
            createdAt = row.created_at,
            updatedAt = row.updated_at,
        )

    // --- Queries ---

    fun getRowById(db: JalleTixDatabase, id: String): de.jalletix.data.Customer? =
        db.contactsQueries.selectCustomerById(id).executeAsOneOrNull()

    /**
     * Looks up by id alone, without a company filter; returns null for an unknown id.
     */
    fun getById(db: JalleTixDatabase, id: String): de.jalletix.domain.contacts.Customer? =
        getRowById(db, id)?.let { toDomain(db, it) }

    fun getByNumber(db: JalleTixDatabase, companyId: String, number: String): de.jalletix.domain.contacts.Customer? =
        db.contactsQueries.selectCustomerByNumber(companyId, number).executeAsOneOrNull()?.let { toDomain(db, it) }

    fun findByVatId(db: JalleTixDatabase, companyId: String, vatId: String): de.jalletix.domain.contacts.Customer? =
        db.contactsQueries.selectCustomerByVatId(companyId, vatId).executeAsOneOrNull()?.let { toDomain(db, it) }

    fun findByEmail(db: JalleTixDatabase, companyId: String, email: String): de.jalletix.domain.contacts.Customer? =
        db.contactsQueries.selectCustomerByEmail(companyId, email).executeAsOneOrNull()?.let { toDomain(db, it) }

    fun activeForDuplicateScan(db: JalleTixDatabase, companyId: String): List<de.jalletix.domain.contacts.Customer> =
        db.contactsQueries.selectActiveCustomersForDuplicateScan(companyId).executeAsList().map { toDomain(db, it) }

    /**
     * Blank search text is passed as null, the same normalisation count applies, so count's total
     * matches these pages for equal arguments.
     */
    fun page(
        db: JalleTixDatabase, companyId: String, archived: Boolean?, queryText: String?, limit: Long, offset: Long,
    ): List<de.jalletix.domain.contacts.Customer> =
        db.contactsQueries.selectCustomersPage(companyId, archived, queryText?.takeUnless { it.isBlank() }, limit, offset)
            .executeAsList().map { toDomain(db, it) }

    fun count(db: JalleTixDatabase, companyId: String, archived: Boolean?, queryText: String?): Long =
        db.contactsQueries.countCustomers(companyId, archived, queryText?.takeUnless { it.isBlank() }).executeAsOne().toLong()

    // --- Mutations ---

    fun insert(db: JalleTixDatabase, draft: CustomerDraft, customerNumber: String, now: Instant): String {
        // No validation and no audit entry here; create adds both.
        val id = IdGenerator.newId()
        // Addresses are written first because the customer row stores their ids.
        val billing = upsertAddress(db, null, draft.billingAddress)
        val shipping = upsertAddress(db, null, draft.shippingAddress)
        // Arguments are positional and must follow insertCustomer's order. A new customer starts
        // unarchived and unmerged, with createdAt and updatedAt both set to now.
        db.contactsQueries.insertCustomer(
            id, draft.companyId, customerNumber, draft.type.name, draft.companyName, draft.firstName, draft.lastName,
            billing, shipping, draft.email, draft.phone, draft.website, draft.vatId, draft.taxNumber,
            draft.countryCode, draft.language, draft.currency, draft.paymentTermsDays?.toLong(),
            draft.taxHandling.name, draft.leitwegId, draft.invoiceFormat?.name, draft.notes,
            false, null, now, now,
        )
        return id
    }

    fun update(db: JalleTixDatabase, customerId: String, draft: CustomerDraft, now: Instant) {
        // Throws IllegalArgumentException before any write if the customer is missing; the row
        // supplies the current address ids.
        val existing = requireNotNull(getRowById(db, customerId)) { "Customer $customerId not found" }
        val billing = upsertAddress(db, existing.billing_address_id, draft.billingAddress)
        val shipping = upsertAddress(db, existing.shipping_address_id, draft.shippingAddress)
        // Company, customer number, archived flag, merge link and createdAt are not passed, so an
        // edit leaves them unchanged.
        db.contactsQueries.updateCustomer(
            draft.type.name, draft.companyName, draft.firstName, draft.lastName, billing, shipping,
            draft.email, draft.phone, draft.website, draft.vatId, draft.taxNumber, draft.countryCode,
            draft.language, draft.currency, draft.paymentTermsDays?.toLong(), draft.taxHandling.name,
            draft.leitwegId, draft.invoiceFormat?.name, draft.notes, now, customerId,
        )
    }

    /**
     * There is no existence check, and updatedAt is stamped with now.
     */
    fun setArchived(db: JalleTixDatabase, customerId: String, archived: Boolean, now: Instant) {
        db.contactsQueries.setCustomerArchived(archived, now, customerId)
    }

    /**
     * Only the duplicate's row is written here, pointing it at survivorId.
     */
    fun setMergedInto(db: JalleTixDatabase, duplicateId: String, survivorId: String, now: Instant) {
        db.contactsQueries.setCustomerMergedInto(survivorId, now, duplicateId)
    }

    // --- Transactional operations with audit ---

    fun create(
        db: JalleTixDatabase, draft: CustomerDraft, profile: String, now: Instant,
    ): Outcome<de.jalletix.domain.contacts.Customer> {
        // The first validation error ends the call as a failure before any write.
        ContactValidation.validateCustomer(draft)?.let { return Outcome.failure(it) }
        val id = TransactionRunner.runAtomic(db) {
            // The number, the customer row and the audit entry are all written within one
            // runAtomic call.
            val number = ContactNumberingService.assignNext(db, draft.companyId, ContactKind.CUSTOMER)
            val newId = insert(db, draft, number, now)
            AuditLog.append(db, draft.companyId, profile, "CUSTOMER", newId,
                AuditOperation.CREATE_CUSTOMER, now)
            newId
        }
        // The customer is re-read so the result carries stored addresses and timestamps;
        // requireNotNull throws if the row cannot be found.
        return Outcome.success(requireNotNull(getById(db, id)))
    }

    fun updateValidated(
        db: JalleTixDatabase, customerId: String, draft: CustomerDraft, profile: String, now: Instant,
    ): Outcome<de.jalletix.domain.contacts.Customer> {
        // A missing customer makes update throw inside the block instead of returning a failure.
        ContactValidation.validateCustomer(draft)?.let { return Outcome.failure(it) }
        TransactionRunner.runAtomic(db) {
            update(db, customerId, draft, now)
            AuditLog.append(db, draft.companyId, profile, "CUSTOMER", customerId,
                AuditOperation.UPDATE_CUSTOMER, now)
        }
        return Outcome.success(requireNotNull(getById(db, customerId)))
    }

    fun archive(
        db: JalleTixDatabase, companyId: String, customerId: String, profile: String, now: Instant,
    ): Outcome<Unit> {
        // There is no validation or existence check: the audit entry is appended and success
        // returned for any id. restore mirrors this with false.
        TransactionRunner.runAtomic(db) {
            setArchived(db, customerId, true, now)
            AuditLog.append(db, companyId, profile, "CUSTOMER", customerId,
                AuditOperation.ARCHIVE_CUSTOMER, now)
        }
        return Outcome.success(Unit)
    }

    fun restore(
        db: JalleTixDatabase, companyId: String, customerId: String, profile: String, now: Instant,
    ): Outcome<Unit> {
        TransactionRunner.runAtomic(db) {
            setArchived(db, customerId, false, now)
            AuditLog.append(db, companyId, profile, "CUSTOMER", customerId,
                AuditOperation.RESTORE_CUSTOMER, now)
        }
        return Outcome.success(Unit)
    }

    // --- Contact persons ---

    fun contactPersons(db: JalleTixDatabase, ownerType: ContactKind, ownerId: String): List<ContactPerson> =
        db.contactsQueries.selectContactPersonsByOwner(ownerType.name, ownerId).executeAsList().map {
            it.toDomain()
        }

    fun addContactPerson(
        db: JalleTixDatabase, ownerType: ContactKind, ownerId: String, input: ContactPersonInput,
    ): String {
        val id = IdGenerator.newId()
        db.contactsQueries.insertContactPerson(
            id, ownerType.name, ownerId, input.name, input.role, input.email, input.phone,
        )
        return id
    }

    fun updateContactPerson(db: JalleTixDatabase, id: String, input: ContactPersonInput) {
        db.contactsQueries.updateContactPerson(input.name, input.role, input.email, input.phone, id)
    }

    fun removeContactPerson(db: JalleTixDatabase, id: String) {
        db.contactsQueries.deleteContactPerson(id)
    }

    /**
     * Every existing row for the owner is deleted, then each input is inserted under a new id in
     * list order. Earlier contact-person ids therefore no longer exist, and an empty list leaves
     * none.
     */
    fun replaceContactPersons(
        db: JalleTixDatabase, ownerType: ContactKind, ownerId: String, inputs: List<ContactPersonInput>,
    ) {
        db.contactsQueries.deleteContactPersonsForOwner(ownerType.name, ownerId)
        inputs.forEach { addContactPerson(db, ownerType, ownerId, it) }
    }

    // --- Tags ---

    fun allTags(db: JalleTixDatabase, companyId: String): List<Tag> =
        db.contactsQueries.selectTagsByCompany(companyId).executeAsList().map { it.toDomain() }

    fun tagsFor(db: JalleTixDatabase, entityType: ContactKind, entityId: String): List<Tag> =
        db.contactsQueries.selectTagsForEntity(entityType.name, entityId).executeAsList().map {
            it.toDomain()
        }

    /**
     * Matches by company and exact name; a tag with a new id is inserted only when none matches.
     */
    fun ensureTag(db: JalleTixDatabase, companyId: String, name: String): String =
        db.contactsQueries.selectTagByName(companyId, name).executeAsOneOrNull()?.id
            ?: IdGenerator.newId().also { db.contactsQueries.insertTag(it, companyId, name) }

    /**
     * All links of the entity are removed first, so an empty list clears its tags; the tags
     * themselves stay in the company's list.
     */
    fun setTags(
        db: JalleTixDatabase, companyId: String, entityType: ContactKind, entityId: String, tagNames: List<String>,
    ) {
        db.contactsQueries.removeAllEntityTags(entityType.name, entityId)
        // Blank names are dropped and the rest are trimmed before lookup, so " Export " and
        // "Export" resolve to the same tag.
        tagNames.filter { it.isNotBlank() }.forEach { name ->
            val tagId = ensureTag(db, companyId, name.trim())
            db.contactsQueries.addEntityTag(tagId, entityType.name, entityId)
        }
    }

    // --- Customer notes + UI state ---

    fun notes(db: JalleTixDatabase, customerId: String): List<CustomerNote> =
        db.contactsQueries.selectCustomerNotes(customerId).executeAsList().map {
            CustomerNote(it.id, it.company_id, it.customer_id, it.body, it.created_at)
        }

    /**
     * Notes are read back by notes() and appear in the customer timeline at createdAt.
     */
    fun addNote(db: JalleTixDatabase, companyId: String, customerId: String, body: String, now: Instant): String {
        val id = IdGenerator.newId()
        db.contactsQueries.insertCustomerNote(id, companyId, customerId, body, now)
        return id
    }

    fun setSelectedInUiState(db: JalleTixDatabase, companyId: String, customerId: String?) {
        db.contactsQueries.upsertCustomerUiState(companyId, customerId)
    }

    /**
     * Returns null both when the company has no state row and when the stored selection is null.
     */
    fun selectedInUiState(db: JalleTixDatabase, companyId: String): String? =
        db.contactsQueries.selectCustomerUiState(companyId).executeAsOneOrNull()?.selected_customer_id
}

/** Kontaktpersonen mappen: `owner_type` trägt den ContactKind-Namen. */
private fun Contact_person.toDomain() =
    ContactPerson(
        id = id,
        ownerType = ContactKind.valueOf(owner_type),
        ownerId = owner_id,
        name = name,
        role = role,
        email = email,
        phone = phone,
    )

private fun de.jalletix.data.Tag.toDomain(): Tag = Tag(id, name)
