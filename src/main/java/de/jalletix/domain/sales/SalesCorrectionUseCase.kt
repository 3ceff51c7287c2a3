package de.jalletix.domain.sales

import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.IdGenerator
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.core.money.Money
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.session.CompanySession

/**
 * Corrects a finalized receivable by creating a linked DRAFT credit note
 * (Gutschrift).
 *
 *  - **Full Storno** (`fullStorno = true`): the Gutschrift copies the item
 *    lines, amounts, discount, service period and tax summary of the original.
 *  - **Korrektur** (`fullStorno = false`): an empty Gutschrift with zero
 *    amounts, to be filled in by the user.
 */
class SalesCorrectionUseCase(
    private val session: CompanySession,
    private val clock: AppClock = SystemAppClock,
) {

    /**
     * For a full Storno, an open Storno draft of the same original is reused
     * instead of inserting another one.
     */
    fun createCorrectionDraft(
        originalDocumentId: String,
        reason: String,
        fullStorno: Boolean,
    ): Outcome<SalesDocument> = try {
        val db = session.requireDb()
        val original = SalesRepository.findById(db, originalDocumentId)
            ?: return Outcome.failure(
                AppError("Rechnung nicht gefunden.", "Ungültige ID.", "Liste neu laden.", dataSaved = true),
            )
        if (original.docType !in RECEIVABLE_TYPES) {
            return Outcome.failure(
                AppError(
                    "Für diesen Dokumenttyp ist keine Korrektur möglich.",
                    "Nur Rechnungen können korrigiert werden.",
                    "Eine Rechnung auswählen.",
                    dataSaved = true,
                ),
            )
        }
        // This check runs before the CANCELLED check, so a draft original gets the draft message.
        if (!original.isFinalized) {
            return Outcome.failure(
                AppError(
                    "Nur finalisierte Rechnungen können korrigiert werden.",
                    "Das Dokument ist noch ein Entwurf.",
                    "Zuerst finalisieren.",
                    dataSaved = true,
                ),
            )
        }
        // A cancelled document cannot be corrected again.
        if (original.status == SalesDocStatus.CANCELLED) {
            return Outcome.failure(
                AppError(
                    "${original.number} ist bereits storniert.",
                    "Ein Beleg kann nur einmal storniert oder korrigiert werden, solange er gültig ist.",
                    "Die bestehende Stornogutschrift prüfen.",
                    dataSaved = true,
                ),
            )
        }
        // A full Storno is refused once finalized credit notes exist for the
        // original, since it would credit more than was invoiced.
        if (fullStorno && SalesRepository.finalizedCreditNotesFor(db, original.id).isNotEmpty()) {
            return Outcome.failure(
                AppError(
                    "Storno nicht möglich.",
                    "Zu ${original.number} gibt es bereits Gutschriften - ein Storno würde mehr gutschreiben als berechnet wurde.",
                    "Den Restbetrag als Rechnungskorrektur erfassen.",
                    dataSaved = true,
                ),
            )
        }
        // Reuse the open Storno draft of the original, found by its back-reference.
        if (fullStorno) {
            // Only a full Storno reaches this lookup, because a Korrektur draft never sets
            // stornoOfDocumentId. Each Korrektur call therefore inserts a new draft. The match
            // scans every Gutschrift of the company and accepts only a DRAFT.
            val existing = SalesRepository.listByTypes(db, original.companyId, listOf(NumberSequenceDocType.GUTSCHRIFT))
                .firstOrNull { it.stornoOfDocumentId == original.id && it.status == SalesDocStatus.DRAFT }
            if (existing != null) {
                // A blank reason keeps the reason already on the draft instead of clearing it.
                if (reason.isNotBlank() && existing.reason != reason) {
                    SalesRepository.updateDraftReason(db, existing.id, reason, clock.now())
                }
                // Re-read so the returned draft carries the updated reason.
                SalesRepository.findById(db, existing.id)?.let { return Outcome.success(it) }
            }
        }
        // A draft that is gone by the time it is re-read falls through to here, and a new one is
        // built.
        val now = clock.now()
        // Only ITEM lines are copied, with fresh ids and positions counted again from 1. For
        // example, items at positions 2 and 5 become 1 and 2.
        val lines = if (fullStorno) {
            original.lines
                .filter { it.lineType == SalesLineType.ITEM }
                .mapIndexed { index, l -> l.copy(id = IdGenerator.newId(), position = index + 1) }
        } else {
            emptyList()
        }
        // Zero is in the original's currency. Totals that are null on the original become zero in
        // a full Storno, never null.
        val zero = Money.zero(original.currency)
        // The issue date is today in the device zone, not the original's date. correctsDocumentId
        // links both kinds of draft, but stornoOfDocumentId marks only a full Storno.
        val draft = SalesDocument(
            id = IdGenerator.newId(),
            companyId = original.companyId,
            docType = NumberSequenceDocType.GUTSCHRIFT,
            status = SalesDocStatus.DRAFT,
            number = null,
            issueDate = clock.today(),
            servicePeriod = if (fullStorno) original.servicePeriod else null,
            customerId = original.customerId,
            currency = original.currency,
            exportFormat = original.exportFormat,
            pdfTemplate = original.pdfTemplate,
            documentDiscountPercent = if (fullStorno) original.documentDiscountPercent else null,
            // Amounts are copied only for a full Storno; a Korrektur starts at zero.
            subtotalNet = if (fullStorno) original.subtotalNet ?: zero else zero,
            taxTotal = if (fullStorno) original.taxTotal ?: zero else zero,
            grandTotal = if (fullStorno) original.grandTotal ?: zero else zero,
            prepaid = if (fullStorno) original.prepaid ?: zero else zero,
            duePayable = if (fullStorno) original.duePayable ?: zero else zero,
            paid = zero,
            dueDate = null,
            validUntil = null,
            correctsDocumentId = original.id,
            stornoOfDocumentId = if (fullStorno) original.id else null,
            reason = reason.ifBlank { if (fullStorno) "Storno" else "Rechnungskorrektur" },
            lines = lines,
            taxSummary = if (fullStorno) original.taxSummary else emptyList(),
            createdAt = now,
            updatedAt = now,
        )
        SalesRepository.insertDraft(db, draft, now)
        // The returned draft is the object that was built, not read back from the database.
        Outcome.success(draft)
    } catch (e: RuntimeException) {
        // Only RuntimeException is turned into a failure. The message becomes the detail text, and
        // the full toString goes into details.
        Outcome.failure(
            AppError(
                "Korrektur konnte nicht angelegt werden.",
                e.message ?: "Unbekannter Fehler.",
                "Erneut versuchen.",
                dataSaved = true,
                details = e.toString(),
            ),
        )
    }
}
