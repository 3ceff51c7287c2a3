/*
 * Turns a sales draft into a finalized, numbered and booked document. finalize loads the draft,
 * then runs validate, which collects every missing or inconsistent item into one list of German
 * sentences, and then the license check. Only when both pass does it open a transaction, in which
 * finalizeInTransaction assigns the number, builds and hashes the snapshot, locks the header,
 * posts the journal entry, creates, offsets or cancels open items, and writes the audit entry.
 * Runtime exceptions from the transaction are returned as a failed Outcome instead of propagating,
 * and the license gate is notified only after success. POSTING_TYPES decides which documents are
 * booked and which validation rules apply.
 */
package de.jalletix.domain.sales

import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.core.format.GermanFormat
import de.jalletix.core.hashing.Sha256
import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.core.money.Money
import de.jalletix.data.tx.TransactionRunner
import de.jalletix.domain.accounting.AccountingEngine
import de.jalletix.domain.accounting.JournalService
import de.jalletix.domain.accounting.OpenItemService
import de.jalletix.domain.audit.AuditLog
import de.jalletix.domain.audit.AuditOperation
import de.jalletix.domain.company.CompanySettingsRepository
import de.jalletix.domain.letterpaper.LetterpaperStore
import de.jalletix.domain.letterpaper.PdfLayoutStore
import de.jalletix.domain.licensing.LicenseGate
import de.jalletix.domain.numbering.NumberSequenceService
import de.jalletix.domain.session.CompanySession

/**
 * Prefix that marks a problem sentence as a layout problem; finalize checks for it to choose the
 * layout-specific message and action.
 */
const val LAYOUT_PROBLEM_PREFIX = "Layout: "

/** Belegtypen, die beim Finalisieren gebucht werden. */
val POSTING_TYPES = setOf(
    NumberSequenceDocType.RECHNUNG,
    NumberSequenceDocType.ABSCHLAGSRECHNUNG,
    NumberSequenceDocType.SCHLUSSRECHNUNG,
    NumberSequenceDocType.GUTSCHRIFT,
)

/**
 * Finalize a sales document draft:
 *
 *  1. validate the mandatory invoice data and the business payload
 *  2. assign the document number
 *  3. freeze the invoice snapshot and store its SHA-256
 *  4. lock the document (DRAFT → FINALIZED / SENT)
 *  5. for posting types: post the journal entry and create or offset the open items
 *  6. write the audit entry
 *
 * Step 1 can reject the finalization without writing a single row.
 * Steps 2–6 run inside one transaction.
 */
class FinalizeSalesDocumentUseCase(
    private val session: CompanySession,
    private val clock: AppClock = SystemAppClock,
    private val licenseGate: LicenseGate = LicenseGate.Permissive,
    /**
     * Source of the layout blockers checked before finalizing. `null` (the default)
     * skips that check; a failing check adds no problems.
     */
    private val layoutCheck: SalesExportUseCase? = null,
) {

    /**
     * @param documentId the draft to finalize
     * @param profile audit attribution
     */
    fun finalize(documentId: String, profile: String = "local"): Outcome<SalesDocument> {
        // Read once through the session and then shared by validation and the transaction.
        val db = session.requireDb()
        val companyId = session.requireCompanyId()

        val doc = SalesRepository.findById(db, documentId)
            ?: return Outcome.failure(notFoundError())
        // Anything other than DRAFT is refused before validation, so an already finalized document
        // is never renumbered or posted again.
        if (doc.status != SalesDocStatus.DRAFT) {
            return Outcome.failure(
                AppError(
                    "Dieses Dokument ist bereits finalisiert.",
                    "Nur Entwürfe können finalisiert werden.",
                    "Für Änderungen eine Korrektur oder ein Storno erstellen.",
                    dataSaved = true,
                ),
            )
        }

        // Company and customer are loaded outside the transaction and passed in; a document
        // without customerId, or whose customer row is gone, yields null here, and validate
        // reports it.
        val company = CompanySettingsRepository.getCompany(db, companyId)
        val customer = doc.customerId?.let {
            db.contactsQueries.selectCustomerById(it).executeAsOneOrNull()
        }

        // Validation only reads, so a rejected finalize leaves the database untouched.
        val problems = validate(db, doc, customer, company)
        if (problems.isNotEmpty()) {
            // problems is non-empty here, so all() is true only when every sentence carries the
            // layout prefix; a mixed list, such as one layout problem plus a missing tax number,
            // gets the general "Pflichtangaben fehlen" text.
            val layoutOnly = problems.all { it.startsWith("Layout: ") }
            return Outcome.failure(
                AppError(
                    what = if (layoutOnly)
                        "Finalisierung nicht möglich - das Layout passt nicht zu diesem Beleg."
                    else
                        "Finalisierung nicht möglich - Pflichtangaben fehlen.",
                    why = problems.joinToString(" "),
                    action = if (layoutOnly)
                        "Das Layout unter Einstellungen > Layout anpassen korrigieren " +
                            "(oder auf den Standard zurücksetzen) und erneut versuchen."
                    else
                        "Fehlende Angaben ergänzen und erneut versuchen.",
                    dataSaved = true,
                ),
            )
        }

        // Asked after validation and before any write, and a non-null error aborts; the last
        // argument tells the gate whether the draft corrects another document.
        licenseGate.checkFinalize(
            db, companyId, doc.docType.name, doc.issueDate, doc.correctsDocumentId != null
        )?.let { return Outcome.failure(it) }

        // One instant for every timestamp written in the transaction.
        val now = clock.now()
        return try {
            val finalized = TransactionRunner.runAtomic(db) {
                // The !! holds because validate adds "Kein Kunde ausgewählt." whenever customer is
                // null, and any problem returns before this point.
                finalizeInTransaction(db, doc, customer!!, company, companyId, profile, now)
            }
            // Counted only once the transaction has committed.
            licenseGate.onFinalized(db, companyId, doc.docType.name)
            Outcome.success(finalized)
        } catch (e: SalesRuleException) {
            // Rule violations raised inside the transaction keep their own what/why/action texts;
            // any other runtime failure, including the concurrent-finalize check, gets the generic
            // message with the exception text in details.
            Outcome.failure(AppError(e.what, e.why, e.action, dataSaved = true))
        } catch (e: RuntimeException) {
            Outcome.failure(
                AppError(
                    what = "Finalisierung fehlgeschlagen.",
                    why = e.message ?: "Unbekannter Fehler bei der Buchung.",
                    action = "Bitte erneut versuchen. Es wurde nichts gespeichert.",
                    dataSaved = true,
                    details = e.toString(),
                ),
            )
        }
    }

    @Suppress("LongParameterList")
    private fun finalizeInTransaction(
        db: de.jalletix.data.db.JalleTixDatabase,
        doc: SalesDocument,
        customer: de.jalletix.data.Customer,
        company: de.jalletix.data.Company,
        companyId: String,
        profile: String,
        now: kotlin.time.Instant,
    ): SalesDocument {
        // 1. number
        val number = NumberSequenceService.assignNext(db, companyId, doc.docType, doc.issueDate, now)

        // 2. invoice payload + snapshot
        val seller = SalesPartyMapper.seller(company)
        // Buyer data needs the database as well as the customer row, while seller data comes from
        // the company row alone.
        val buyer = SalesPartyMapper.buyer(db, customer)
        // For a correction this is the referenced document; it supplies the preceding number and
        // date and, for a storno, the deductions and the document to cancel.
        val correctedDoc = doc.correctsDocumentId?.let { SalesRepository.findById(db, it) }
        // Computed once and used twice: in the snapshot only for a Schlussrechnung, and for the
        // tax lines posted at step 4 for every posting type.
        val settlements = prepaidDeductions(db, doc, correctedDoc)
        // The number is set on a copy because doc itself stays the unnumbered draft until the
        // header is locked; the document's own PDF template wins over the company default.
        val preliminary = SalesInvoiceDocumentMapper.build(
            doc = doc.copy(number = number),
            seller = seller,
            buyer = buyer,
            company = company,
            precedingInvoiceNumber = correctedDoc?.number,
            precedingInvoiceDate = correctedDoc?.issueDate,
            correctionReason = doc.reason,
            prepaidDeductions = if (doc.docType == NumberSequenceDocType.SCHLUSSRECHNUNG) settlements else emptyList(),
            pdfTemplate = doc.pdfTemplate?.name ?: company.pdf_template,
        )
        // 2b. freeze logo, letterpaper settings and layout into the hashed snapshot.
        val commercialRegister = company.commercial_register?.takeIf { it.isNotBlank() }
        // Blank register and bank values become null, so the snapshot carries no empty strings for
        // them.
        val bankName = company.bank_name?.takeIf { it.isNotBlank() }
        val management = sellerManagementLine(company)
        // The logo is copied into the company directory under a name derived from its content
        // hash, so the snapshot keeps pointing at this exact image even if the company logo
        // changes later.
        val frozenLogoPath = FrozenLogo.freeze(
            session.requireOpen().paths.companyDir(companyId), company.logo_path
        )
        // The letterpaper settings read from the database are frozen against the same company
        // directory.
        val frozenPaperSettings = LetterpaperStore.freeze(
            session.requireOpen().paths.companyDir(companyId),
            LetterpaperStore.read(db, companyId),
        )
        // A layout equal to the default is stored as null.
        val frozenLayout = PdfLayoutStore.effective(db, companyId).normalized()
        // Footer details and frozen assets are added onto the mapped invoice before encoding, so
        // they become part of the hashed snapshot.
        val invoice = preliminary.copy(
            sellerRegisterLine = commercialRegister,
            sellerLogoPath = frozenLogoPath,
            sellerBankName = bankName,
            sellerManagementLine = management,
            sellerFooterFrozen = true,
            letterpaper = frozenPaperSettings,
            pdfLayout = frozenLayout.takeUnless { it.isDefault },
        )
        // The hash covers exactly the encoded JSON that is stored, so hashing the stored snapshot
        // again reproduces it; the same hash becomes the audit entry's newStateHash.
        val snapshotJson = SalesSnapshotCodec.encode(invoice)
        val hash = Sha256.hashHex(snapshotJson)

        // 3. lock header
        val newStatus = initialStatusAfterFinalize(doc.docType)
        // Returns false when the row is no longer a DRAFT, meaning another finalize got there
        // first.
        val locked = SalesRepository.finalize(db, doc.id, newStatus, number, snapshotJson, hash, now)
        // The check throws inside runAtomic, so this transaction aborts as a whole and finalize
        // reports the generic failure.
        check(locked) { "sales_document ${doc.id} was not a DRAFT anymore (concurrent finalize)" }

        // Local copy with the new status and number, used for posting; the full stored state is
        // read back at the end.
        val finalized = doc.copy(status = newStatus, number = number)

        // 4. accounting + receivable
        if (doc.docType in POSTING_TYPES) {
            // Runs before the open-item step; it writes no journal entry when both the gross
            // amount and the tax lines are empty.
            postAccounting(db, finalized, settlements, companyId, profile, now)
            // Credit notes offset existing receivables instead of creating one; every other
            // posting type opens a receivable for duePayable.
            if (doc.docType == NumberSequenceDocType.GUTSCHRIFT) {
                // applied is the amount actually offset, and it is reported in the storno audit
                // metadata.
                val applied = SalesSettlement.applyCreditNote(db, companyId, finalized, correctedDoc, customer.id, now)
                // Storno: the credited document is now economically cancelled.
                if (correctedDoc != null && doc.stornoOfDocumentId == correctedDoc.id) {
                    // A storno cancels the original, closes its open item if there is one and logs
                    // CANCEL_INVOICE on the original; a credit note whose stornoOfDocumentId does
                    // not match leaves the original's status unchanged.
                    SalesRepository.updateStatus(db, correctedDoc.id, SalesDocStatus.CANCELLED, now)
                    db.accountingQueries.selectOpenItemBySalesDocument(correctedDoc.id)
                        .executeAsOneOrNull()
                        ?.let { OpenItemService.cancel(db, it.id, now) }
                    AuditLog.append(
                        db, companyId, profile, "SALES_DOCUMENT", correctedDoc.id,
                        AuditOperation.CANCEL_INVOICE, now, metadataJson =
                        """{"stornoDocumentId":"${doc.id}","stornoNumber":"$number","applied":"${applied.amount.toPlainString()}"}""",
                    )
                }
            } else if (!finalized.duePayable.isZero) {
                // Skipped when nothing is due, for example a Schlussrechnung of 1,785.00 fully
                // covered by 1,785.00 in Abschläge; the draft's dueDate becomes the open item's
                // due date.
                OpenItemService.createFromSalesInvoice(
                    db, companyId, customer.id, doc.id, finalized.duePayable, doc.dueDate, now,
                )
            }
        }

        // 5. audit
        AuditLog.append(
            db, companyId, profile, "SALES_DOCUMENT", doc.id,
            if (doc.docType == NumberSequenceDocType.GUTSCHRIFT)
                AuditOperation.CREATE_CORRECTION else AuditOperation.FINALIZE_INVOICE,
            now, newStateHash = hash,
        )

        // Read back so the caller gets the stored row with snapshot and hash; a missing row throws
        // and aborts the transaction.
        return SalesRepository.findById(db, doc.id)
            ?: error("sales_document ${doc.id} vanished after finalize")
    }

    /**
     * Prepaid deductions to net: a final invoice takes those of its order; a storno
     * credit note of a final invoice takes those recorded in that invoice's snapshot.
     */
    private fun prepaidDeductions(
        db: de.jalletix.data.db.JalleTixDatabase,
        doc: SalesDocument,
        corrected: SalesDocument?,
    ): List<de.jalletix.model.invoice.PrepaidDeduction> = when {
        // A Schlussrechnung without parentOrderId deducts nothing.
        doc.docType == NumberSequenceDocType.SCHLUSSRECHNUNG ->
            doc.parentOrderId?.let { SalesSettlement.prepaidDeductionsFor(db, it) }.orEmpty()

        // A storno of a Schlussrechnung reuses the deductions stored in that invoice's snapshot,
        // so the reversal nets exactly as the original did; a missing snapshot gives no
        // deductions.
        doc.docType == NumberSequenceDocType.GUTSCHRIFT && corrected != null &&
            doc.stornoOfDocumentId == corrected.id &&
            corrected.docType == NumberSequenceDocType.SCHLUSSRECHNUNG ->
            corrected.snapshotJson?.let { SalesSnapshotCodec.decode(it).prepaidDeductions }.orEmpty()

        else -> emptyList()
    }

    private fun postAccounting(
        db: de.jalletix.data.db.JalleTixDatabase,
        doc: SalesDocument,
        settlements: List<de.jalletix.model.invoice.PrepaidDeduction>,
        companyId: String,
        profile: String,
        now: kotlin.time.Instant,
    ) {
        // Non-null because validate requires a customer before this runs.
        val customerId = doc.customerId!!
        val lines = SalesSettlement.postingTaxLines(doc, settlements)
        // Posted as a magnitude; the direction comes from choosing creditNote or salesInvoice
        // below.
        val gross = doc.duePayable.abs()
        // Nothing to post, so no journal entry is written at all.
        if (gross.isZero && lines.isEmpty()) return
        val postings = if (doc.docType == NumberSequenceDocType.GUTSCHRIFT) {
            AccountingEngine.creditNote(customerId, doc.id, taxLines = lines, grossTotal = gross)
        } else {
            AccountingEngine.salesInvoice(customerId, doc.id, taxLines = lines, grossTotal = gross)
        }
        // Document and booking date are both the issue date; the description shows grandTotal
        // while the posted gross is duePayable, so for a Schlussrechnung the two can differ by the
        // prepaid amount.
        JournalService.postAndFinalize(
            db = db,
            companyId = companyId,
            documentDate = doc.issueDate,
            bookingDate = doc.issueDate,
            description = "${doc.docType.titleWord()} ${doc.number} · ${GermanFormat.money(doc.grandTotal)}",
            lines = postings,
            profile = profile,
            now = now,
            reference = doc.number,
            sourceEntityType = "SALES_DOCUMENT",
            sourceEntityId = doc.id,
        )
    }

    // Only an ANGEBOT skips FINALIZED and becomes SENT directly; a RECHNUNG, for example, becomes
    // FINALIZED.
    private fun initialStatusAfterFinalize(type: NumberSequenceDocType): SalesDocStatus =
        if (type == NumberSequenceDocType.ANGEBOT) SalesDocStatus.SENT else SalesDocStatus.FINALIZED

    // ── finalize preflight ──────────────────────────────────────────────────

    private fun validate(
        db: de.jalletix.data.db.JalleTixDatabase,
        doc: SalesDocument,
        customer: de.jalletix.data.Customer?,
        company: de.jalletix.data.Company,
    ): List<String> = buildList {
        // Seller block
        if (company.legal_name.isBlank() || company.street.isBlank() || company.postal_code.isBlank() || company.city.isBlank()) {
            // All four address fields are required for every document type.
            add("Firmenanschrift ist unvollständig.")
        }
        if (customer == null) {
            add("Kein Kunde ausgewählt.")
        } else {
            // company_name is used whenever it is non-null; otherwise first and last name are
            // joined, and a first name alone gives just that name.
            val party = customer.company_name
                ?: listOfNotNull(customer.first_name, customer.last_name).joinToString(" ")
            if (party.isBlank()) add("Name des Kunden fehlt.")
        }
        // Either identifier is enough, and only posting types need one.
        if (doc.docType in POSTING_TYPES &&
            company.tax_number.isNullOrBlank() && company.vat_id.isNullOrBlank()
        ) {
            add("Steuernummer oder USt-IdNr. des Unternehmens fehlt.")
        }
        // Letterpaper files that are configured but missing block the finalize.
        val letterpaperSettings = LetterpaperStore.read(db, doc.companyId)
        val companyDir = session.requireOpen().paths.companyDir(doc.companyId)
        // This check applies to every document type, not only to posting types.
        LetterpaperStore.missingFileProblem(companyDir, letterpaperSettings)?.let {
            add(it.sentence)
        }
        // Letterpaper coverage is only checked when the company has a tax number or
        // VAT-ID; a company with neither is already reported above.
        if (doc.docType in POSTING_TYPES &&
            !(company.tax_number.isNullOrBlank() && company.vat_id.isNullOrBlank())
        ) {
            LetterpaperStore.coverageProblem(letterpaperSettings, company)?.let {
                add(it.sentence)
            }
        }
        // Layout blockers of a saved custom layout; a failing check contributes nothing.
        layoutCheck?.let { check ->
            addAll(runCatching { check.layoutBlockers(doc) }.getOrDefault(emptyList()))
        }
        // Line items
        val items = doc.lines.filter { it.lineType == SalesLineType.ITEM }
        // Only ITEM lines count here; other line types are neither required nor checked.
        if (items.isEmpty()) add("Mindestens eine Position wird benötigt.")
        // Numbering counts items only, so when a non-item line comes first, the second item is
        // reported as "Position 2".
        items.forEachIndexed { index, line ->
            if (line.name.isBlank()) add("Position ${index + 1}: Beschreibung fehlt.")
            // A zero quantity blocks finalizing; a negative one passes this check.
            if (line.quantity.amount.isZero) add("Position ${index + 1}: Menge fehlt.")
            if (doc.docType in POSTING_TYPES && line.vatRate == null) {
                add("Position ${index + 1}: Steuersatz fehlt.")
            }
        }
        // VAT calculation
        if (doc.docType in POSTING_TYPES && doc.taxSummary.isEmpty() && items.isNotEmpty()) {
            // Items without a tax summary mean the totals were not recalculated.
            add("Steuerberechnung fehlt - Positionen neu berechnen.")
        }
        if (doc.docType in POSTING_TYPES && items.isNotEmpty() && doc.grandTotal.isZero) {
            // A zero grand total blocks only when items exist; without items, the missing-item
            // problem already applies.
            add("Der Betrag ist 0,00 € - ein Beleg ohne Betrag kann nicht gebucht werden.")
        }
        // Abschläge larger than the total would give a negative amount due; passing this check
        // keeps duePayable non-negative for posting and for the open item.
        if (doc.docType in POSTING_TYPES && doc.duePayable.isNegative) {
            add("Der zu zahlende Betrag ist negativ - die Abschläge übersteigen den Rechnungsbetrag.")
        }
        if (doc.docType == NumberSequenceDocType.GUTSCHRIFT) {
            // Credit note lines are entered as positive amounts, and the credit direction comes
            // from the document type.
            if (items.any { it.net.isNegative }) {
                add("Gutschriftpositionen müssen als positiver Betrag erfasst werden.")
            }
        }
        // These two tax codes mark EU reverse-charge cases, and one matching summary row is
        // enough.
        val reverseCharge = doc.taxSummary.any { it.taxCode == "INNERGEM_LIEFERUNG" || it.taxCode == "EU_SONSTIGE_LEISTUNG" }
        // The VAT IDs of customer and company are checked separately, so each missing one gets its
        // own sentence.
        if (doc.docType in POSTING_TYPES && reverseCharge && customer?.vat_id.isNullOrBlank()) {
            add("USt-IdNr. des Kunden fehlt (Pflicht bei EU-Lieferungen/-Leistungen, § 14a UStG).")
        }
        if (doc.docType in POSTING_TYPES && reverseCharge && company.vat_id.isNullOrBlank()) {
            add("USt-IdNr. des Unternehmens fehlt (Pflicht bei EU-Lieferungen/-Leistungen, § 14a UStG).")
        }
        // Corrections ←→ what was corrected
        if (doc.docType == NumberSequenceDocType.GUTSCHRIFT) addAll(validateCorrection(db, doc))
        // The correction and final-invoice checks are appended last, after the general ones.
        if (doc.docType == NumberSequenceDocType.SCHLUSSRECHNUNG) addAll(validateFinalInvoice(db, doc))
    }

    private fun validateCorrection(
        db: de.jalletix.data.db.JalleTixDatabase,
        doc: SalesDocument,
    ): List<String> {
        // A credit note that is not tied to another document gets no correction checks.
        val correctedId = doc.correctsDocumentId ?: return emptyList()
        val corrected = SalesRepository.findHeaderById(db, correctedId)
            ?: return listOf("Die korrigierte Rechnung existiert nicht mehr.")
        // Each check returns early, so at most one sentence comes back from this method.
        if (corrected.docType !in RECEIVABLE_TYPES || !corrected.isFinalized) {
            return listOf("Nur finalisierte Rechnungen können korrigiert werden.")
        }
        // A cancelled original cannot be credited again.
        if (corrected.status == SalesDocStatus.CANCELLED) {
            return listOf("${corrected.number} ist bereits storniert - ein Beleg kann nur einmal storniert werden.")
        }
        // An Abschlagsrechnung already deducted in a live final invoice can only be
        // corrected through that final invoice.
        if (corrected.docType == NumberSequenceDocType.ABSCHLAGSRECHNUNG &&
            corrected.parentOrderId != null &&
            SalesRepository.liveFinalInvoicesForOrder(db, corrected.parentOrderId).isNotEmpty()
        ) {
            return listOf(
                "${corrected.number} ist bereits in einer Schlussrechnung abgezogen - " +
                    "bitte die Schlussrechnung korrigieren."
            )
        }
        // Sum of duePayable over the finalized credit notes already issued for the original; this
        // draft's amount is added separately below.
        val priorCredits = SalesRepository.finalizedCreditNotesFor(db, correctedId)
            .fold(Money.zero(doc.currency)) { acc, c -> acc.plus(c.duePayable) }
        // The comparison is strictly greater: with an original of 1,000.00 and 400.00 already
        // credited, a 600.00 credit note (total exactly 1,000.00) passes and a 700.00 one
        // (1,100.00) is rejected.
        if (priorCredits.plus(doc.duePayable) > corrected.duePayable) {
            // The hint appears only for a storno when partial credits already exist.
            val hint = if (doc.stornoOfDocumentId != null && priorCredits.isPositive) {
                " Es gibt bereits Teilgutschriften - den Restbetrag als Rechnungskorrektur erfassen."
            } else ""
            return listOf(
                "Die Gutschriften zu ${corrected.number} (${GermanFormat.money(priorCredits.plus(doc.duePayable))}) " +
                    "würden den Rechnungsbetrag (${GermanFormat.money(corrected.duePayable)}) übersteigen.$hint"
            )
        }
        return emptyList()
    }

    /**
     * A Schlussrechnung is only finalizable when it is the order's only live final
     * invoice and its Abschläge still balance.
     */
    private fun validateFinalInvoice(
        db: de.jalletix.data.db.JalleTixDatabase,
        doc: SalesDocument,
    ): List<String> {
        // A Schlussrechnung without an order is not checked here.
        val orderId = doc.parentOrderId ?: return emptyList()
        val problems = buildList {
            // The draft itself is excluded, so only another live final invoice blocks.
            if (SalesRepository.liveFinalInvoicesForOrder(db, orderId).any { it.id != doc.id }) {
                add("Zu diesem Auftrag gibt es bereits eine Schlussrechnung.")
            }
            val live = SalesSettlement.prepaidDeductionsFor(db, orderId)
            // Current gross of the order's deductions, net plus VAT of each.
            val liveTotal = live.fold(Money.zero(doc.currency)) { acc, d -> acc.plus(d.netAmount).plus(d.vatAmount) }
            // Must equal the draft's prepaid amount exactly: deductions worth 1,785.00 against a
            // prepaid 1,190.00 block finalizing until the Schlussrechnung is recreated.
            if (liveTotal != doc.prepaid) {
                add(
                    "Die Abschlagsrechnungen des Auftrags (${GermanFormat.money(liveTotal)}) passen nicht mehr " +
                        "zur Schlussrechnung (${GermanFormat.money(doc.prepaid)}) - Schlussrechnung neu erstellen."
                )
            }
        }
        // Both problems can come back together.
        return problems
    }

    // Used when the id matches no document at all.
    private fun notFoundError() = AppError(
        what = "Dokument nicht gefunden.",
        why = "Es existiert kein Entwurf mit dieser ID.",
        action = "Liste neu laden.",
        dataSaved = true,
    )
}
