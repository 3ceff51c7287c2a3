/*
 * Reads and writes a company's supplier records through the generated contactsQueries and turns
 * each row into a Supplier domain object, which also loads its separately stored address through
 * CustomerRepository. Low-level helpers write to the tables directly. The command methods validate
 * a SupplierDraft first, then run the write and its AuditLog entry in one
 * TransactionRunner.runAtomic block, and then read the supplier back. Lookups return null when no
 * row matches. Writes upsert the address first and store the returned address id on the supplier
 * row.
 */
package de.jalletix.domain.contacts

import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.IdGenerator
import de.jalletix.core.money.VatRate
import de.jalletix.data.Supplier as SupplierRow
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.tx.TransactionRunner
import de.jalletix.domain.audit.AuditLog
import de.jalletix.domain.audit.AuditOperation
import de.jalletix.domain.catalog.AccountOption
import de.jalletix.domain.catalog.TaxCodeOption

import kotlin.time.Instant

// ===== Supplier =====

object SupplierRepository {
    /**
     * Returns the raw row without converting it, so update can read the stored address_id without
     * loading the address as well.
     */
    fun getRowById(db: JalleTixDatabase, id: String): SupplierRow? =
        db.contactsQueries.selectSupplierById(id).executeAsOneOrNull()

    fun getById(db: JalleTixDatabase, id: String): Supplier? =
        getRowById(db, id)?.let { toDomain(db, it) }

    fun getByNumber(db: JalleTixDatabase, companyId: String, number: String): Supplier? =
        db.contactsQueries.selectSupplierByNumber(companyId, number).executeAsOneOrNull()?.let { toDomain(db, it) }

    fun findByVatId(db: JalleTixDatabase, companyId: String, vatId: String): Supplier? =
        db.contactsQueries.selectSupplierByVatId(companyId, vatId).executeAsOneOrNull()?.let { toDomain(db, it) }

    fun findByEmail(db: JalleTixDatabase, companyId: String, email: String): Supplier? =
        db.contactsQueries.selectSupplierByEmail(companyId, email).executeAsOneOrNull()?.let { toDomain(db, it) }

    fun findByIban(db: JalleTixDatabase, companyId: String, iban: String): Supplier? =
        db.contactsQueries.selectSupplierByIban(companyId, iban).executeAsOneOrNull()?.let { toDomain(db, it) }

    fun activeForDuplicateScan(db: JalleTixDatabase, companyId: String): List<Supplier> =
        db.contactsQueries.selectActiveSuppliersForDuplicateScan(companyId).executeAsList()
            .map { toDomain(db, it) }

    /**
     * A blank or whitespace-only queryText is sent as null, the same rule count uses, so page and
     * count stay in step for identical filters. A null archived flag is passed to the query
     * unchanged.
     */
    fun page(
        db: JalleTixDatabase,
        companyId: String,
        archived: Boolean?,
        queryText: String?,
        limit: Long,
        offset: Long,
    ): List<Supplier> =
        db.contactsQueries.selectSuppliersPage(
            companyId,
            archived,
            queryText?.takeIf { it.isNotBlank() },
            limit,
            offset,
        ).executeAsList().map { toDomain(db, it) }

    /**
     * Applies the same blank-to-null rule for queryText as page, so the total fits the pages built
     * from the same filters.
     */
    fun count(db: JalleTixDatabase, companyId: String, archived: Boolean?, queryText: String?): Long =
        db.contactsQueries.countSuppliers(
            companyId,
            archived,
            queryText?.takeIf { it.isNotBlank() },
        ).executeAsOne()

    fun insert(
        db: JalleTixDatabase,
        draft: SupplierDraft,
        supplierNumber: String,
        now: Instant,
    ): String {
        // The address is upserted with a null id, which asks CustomerRepository for a fresh
        // address row, and its id is stored on the supplier.
        val id = IdGenerator.newId()
        val addressId = CustomerRepository.upsertAddress(db, null, draft.address)
        // Arguments are positional and must follow the query's column order. A new supplier always
        // starts unarchived and with no merge target, and createdAt and updatedAt are both set to
        // now.
        db.contactsQueries.insertSupplier(
            id,
            draft.companyId,
            supplierNumber,
            draft.name,
            addressId,
            draft.email,
            draft.phone,
            draft.website,
            draft.vatId,
            draft.taxNumber,
            draft.countryCode,
            draft.iban,
            draft.bic,
            draft.bankName,
            draft.paymentTermsDays?.toLong(),
            draft.defaultExpenseAccountId,
            draft.vatDefaultTaxCodeId,
            draft.notes,
            false,
            null,
            now,
            now,
        )
        return id
    }

    fun update(db: JalleTixDatabase, supplierId: String, draft: SupplierDraft, now: Instant) {
        // Throws IllegalArgumentException when the id is unknown. The existing address_id is
        // passed on so the stored address is updated rather than duplicated.
        val existing = requireNotNull(getRowById(db, supplierId)) { "Supplier $supplierId not found" }
        val addressId = CustomerRepository.upsertAddress(db, existing.address_id, draft.address)
        // companyId, supplierNumber, the archive state and createdAt are not among the arguments,
        // so a draft cannot change them here.
        db.contactsQueries.updateSupplier(
            draft.name,
            addressId,
            draft.email,
            draft.phone,
            draft.website,
            draft.vatId,
            draft.taxNumber,
            draft.countryCode,
            draft.iban,
            draft.bic,
            draft.bankName,
            draft.paymentTermsDays?.toLong(),
            draft.defaultExpenseAccountId,
            draft.vatDefaultTaxCodeId,
            draft.notes,
            now,
            supplierId,
        )
    }

    /**
     * Writes no audit entry. archive and restore add the audit entry themselves.
     */
    fun setArchived(db: JalleTixDatabase, supplierId: String, archived: Boolean, now: Instant) {
        db.contactsQueries.setSupplierArchived(archived, now, supplierId)
    }

    fun setMergedInto(
        db: JalleTixDatabase,
        duplicateId: String,
        survivorId: String,
        now: Instant,
    ) {
        // Changes only the duplicate's row by recording survivorId as its merge target. The
        // survivor row is left untouched.
        db.contactsQueries.setSupplierMergedInto(survivorId, now, duplicateId)
    }

    /**
     * payment_terms_days is stored as a Long and narrowed to Int here. insert and update widen it
     * back with toLong.
     */
    fun toDomain(db: JalleTixDatabase, row: SupplierRow): Supplier =
        Supplier(
            id = row.id,
            companyId = row.company_id,
            supplierNumber = row.supplier_number,
            name = row.name,
            address = CustomerRepository.getAddress(db, row.address_id),
            email = row.email,
            phone = row.phone,
            website = row.website,
            vatId = row.vat_id,
            taxNumber = row.tax_number,
            countryCode = row.country_code,
            iban = row.iban,
            bic = row.bic,
            bankName = row.bank_name,
            paymentTermsDays = row.payment_terms_days?.toInt(),
            defaultExpenseAccountId = row.default_expense_account_id,
            vatDefaultTaxCodeId = row.vat_default_tax_code_id,
            notes = row.notes,
            archived = row.archived,
            mergedIntoId = row.merged_into_id,
            createdAt = row.created_at,
            updatedAt = row.updated_at,
        )

    // ===== Commands =====

    fun create(
        db: JalleTixDatabase,
        draft: SupplierDraft,
        profile: String,
        now: Instant,
    ): Outcome<Supplier> {
        // A validation error returns before the transaction starts, so nothing is written or
        // numbered.
        ContactValidation.validateSupplier(draft)?.let { return Outcome.failure(it) }
        val id = TransactionRunner.runAtomic(db) {
            // The number is assigned in the same runAtomic block as the insert and the audit
            // entry, and the block's result becomes id.
            val number = ContactNumberingService.assignNext(db, draft.companyId, ContactKind.SUPPLIER)
            val newId = insert(db, draft, number, now)
            AuditLog.append(db, draft.companyId, profile, "SUPPLIER", newId, AuditOperation.CREATE_SUPPLIER, now)
            newId
        }
        // The supplier is read back after the block, and requireNotNull throws if that read finds
        // no row.
        return Outcome.success(requireNotNull(getById(db, id)))
    }

    fun updateValidated(
        db: JalleTixDatabase,
        supplierId: String,
        draft: SupplierDraft,
        profile: String,
        now: Instant,
    ): Outcome<Supplier> {
        // Validation runs before update, so an invalid draft never reaches the not-found check in
        // update.
        ContactValidation.validateSupplier(draft)?.let { return Outcome.failure(it) }
        TransactionRunner.runAtomic(db) {
            update(db, supplierId, draft, now)
            // The audit entry uses draft.companyId, not the company stored on the existing row.
            AuditLog.append(db, draft.companyId, profile, "SUPPLIER", supplierId, AuditOperation.UPDATE_SUPPLIER, now)
        }
        return Outcome.success(requireNotNull(getById(db, supplierId)))
    }

    /**
     * Returns success whenever the block completes, because setArchived does not check that the
     * supplier exists.
     */
    fun archive(db: JalleTixDatabase, companyId: String, supplierId: String, profile: String, now: Instant): Outcome<Unit> {
        TransactionRunner.runAtomic(db) {
            setArchived(db, supplierId, true, now)
            AuditLog.append(db, companyId, profile, "SUPPLIER", supplierId, AuditOperation.ARCHIVE_SUPPLIER, now)
        }
        return Outcome.success(Unit)
    }

    fun restore(db: JalleTixDatabase, companyId: String, supplierId: String, profile: String, now: Instant): Outcome<Unit> {
        TransactionRunner.runAtomic(db) {
            setArchived(db, supplierId, false, now)
            AuditLog.append(db, companyId, profile, "SUPPLIER", supplierId, AuditOperation.RESTORE_SUPPLIER, now)
        }
        return Outcome.success(Unit)
    }

    // ===== Selectable options =====

    fun expenseAccountOptions(db: JalleTixDatabase, companyId: String): List<AccountOption> =
        db.contactsQueries.selectExpenseAccountsForCompany(companyId).executeAsList()
            .map { AccountOption(it.id, it.number, it.name) }

    /**
     * A tax code whose rate is null is offered with VatRate.ZERO.
     */
    fun vstTaxCodeOptions(db: JalleTixDatabase, companyId: String): List<TaxCodeOption> =
        db.contactsQueries.selectVstTaxCodesForCompany(companyId).executeAsList()
            .map { TaxCodeOption(it.id, it.code, it.name, it.rate ?: VatRate.ZERO) }
}
