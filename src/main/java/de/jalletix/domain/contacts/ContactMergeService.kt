/*
 * Folds a duplicate customer or supplier into a kept one. Each merge first rejects identical ids
 * and ids the repository cannot find, returning a failure Outcome with German user-facing text. It
 * then runs all reassignments in one TransactionRunner.runAtomic block. Inside that block,
 * references move to the kept id before the merged record is marked and an audit entry is
 * appended.
 */
package de.jalletix.domain.contacts

import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.tx.TransactionRunner
import de.jalletix.domain.audit.AuditLog
import de.jalletix.domain.audit.AuditOperation
import kotlin.time.Instant

/** Merges duplicate contacts transactionally, re-pointing their references to the kept contact. */
object ContactMergeService {

    /**
     * Returns a failure Outcome only from the two checks. An exception thrown inside runAtomic
     * propagates and is not turned into a failure here.
     */
    fun mergeCustomers(
        db: JalleTixDatabase,
        companyId: String,
        keepId: String,
        mergeId: String,
        profile: String,
        now: Instant,
    ): Outcome<Unit> {
        // Checked before any lookup, so merging a contact into itself never reaches the database.
        if (keepId == mergeId)
            return Outcome.failure(
                AppError(
                    "Zusammenführen nicht möglich.",
                    "Ein Kunde kann nicht mit sich selbst zusammengeführt werden.",
                    "Bitte wählen Sie zwei unterschiedliche Kunden.",
                    false,
                ),
            )
        // Both ids must resolve. A null from either lookup stops the merge before any write.
        if (CustomerRepository.getById(db, keepId) == null || CustomerRepository.getById(db, mergeId) == null)
            return Outcome.failure(
                AppError(
                    "Zusammenführen nicht möglich.",
                    "Einer der beiden Kunden wurde nicht gefunden.",
                    "Bitte laden Sie die Kundenliste neu und versuchen Sie es erneut.",
                    false,
                ),
            )
        TransactionRunner.runAtomic(db) {
            // Only this reassignment is scoped by companyId. The contact person, note and tag
            // steps match on ids alone.
            db.contactsQueries.reassignSalesDocumentsCustomer(keepId, mergeId, companyId)
            db.contactsQueries.reassignContactPersonsOwner(keepId, "CUSTOMER", mergeId)
            db.contactsQueries.reassignCustomerNotesOwner(keepId, mergeId)
            moveTags(db, ContactKind.CUSTOMER, mergeId, keepId)
            // Runs after every reference has moved, so the mark is written last with keepId, now
            // and mergeId.
            db.contactsQueries.setCustomerMergedInto(keepId, now, mergeId)
            // The metadata JSON is built by string interpolation, e.g. mergeId "c2" gives
            // {"mergedFromId":"c2"}.
            AuditLog.append(
                db, companyId, profile, "CUSTOMER", keepId,
                AuditOperation.MERGE_CUSTOMER, now, metadataJson = """{"mergedFromId":"$mergeId"}""",
            )
        }
        return Outcome.success(Unit)
    }

    /**
     * Mirrors mergeCustomers, except that it moves incoming invoices instead of sales documents
     * and has no notes step.
     */
    fun mergeSuppliers(
        db: JalleTixDatabase,
        companyId: String,
        keepId: String,
        mergeId: String,
        profile: String,
        now: Instant,
    ): Outcome<Unit> {
        if (keepId == mergeId)
            return Outcome.failure(
                AppError(
                    "Zusammenführen nicht möglich.",
                    "Ein Lieferant kann nicht mit sich selbst zusammengeführt werden.",
                    "Bitte wählen Sie zwei unterschiedliche Lieferanten.",
                    false,
                ),
            )
        if (SupplierRepository.getById(db, keepId) == null || SupplierRepository.getById(db, mergeId) == null)
            return Outcome.failure(
                AppError(
                    "Zusammenführen nicht möglich.",
                    "Einer der beiden Lieferanten wurde nicht gefunden.",
                    "Bitte laden Sie die Lieferantenliste neu und versuchen Sie es erneut.",
                    false,
                ),
            )
        TransactionRunner.runAtomic(db) {
            db.contactsQueries.reassignIncomingInvoicesSupplier(keepId, mergeId, companyId)
            db.contactsQueries.reassignContactPersonsOwner(keepId, "SUPPLIER", mergeId)
            moveTags(db, ContactKind.SUPPLIER, mergeId, keepId)
            db.contactsQueries.setSupplierMergedInto(keepId, now, mergeId)
            AuditLog.append(
                db, companyId, profile, "SUPPLIER", keepId,
                AuditOperation.MERGE_SUPPLIER, now, metadataJson = """{"mergedFromId":"$mergeId"}""",
            )
        }
        return Outcome.success(Unit)
    }

    /**
     * Copies every tag of fromId onto toId and then deletes fromId's tag links. The list is read
     * in full first, so the deletion cannot affect what gets copied.
     */
    private fun moveTags(db: JalleTixDatabase, kind: ContactKind, fromId: String, toId: String) {
        val tags = db.contactsQueries.selectTagsForEntity(kind.name, fromId).executeAsList()
        tags.forEach { t -> db.contactsQueries.addEntityTag(t.id, kind.name, toId) }
        db.contactsQueries.removeAllEntityTags(kind.name, fromId)
    }
}
