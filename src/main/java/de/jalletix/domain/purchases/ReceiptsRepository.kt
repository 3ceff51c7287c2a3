package de.jalletix.domain.purchases

import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.IdGenerator
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.core.money.MoneyMath
import de.jalletix.core.money.Quantity
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate
import de.jalletix.data.Expense
import de.jalletix.data.Incoming_invoice
import de.jalletix.data.Ocr_result
import de.jalletix.data.Receipt
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.tx.TransactionRunner
import de.jalletix.domain.documents.DocumentArchiveService
import de.jalletix.domain.documents.DocumentEntityType
import de.jalletix.domain.documents.DocumentSource
import de.jalletix.domain.documents.OcrField
import de.jalletix.domain.purchases.ocr.OcrEngine
import de.jalletix.domain.session.CompanySession
import de.jalletix.model.invoice.VatCategoryCode
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/** Schwellwert des OCR-Scores für eine manuelle Prüfung. */
const val OCR_REVIEW_THRESHOLD: Double = 70.0

/**
 * Der Belege-Bereich: Import mit OCR-Vorschlägen, Prüfung und Buchung als Ausgabe oder
 * Eingangsrechnung.
 */
class ReceiptsRepository(
    private val session: CompanySession,
    private val archive: DocumentArchiveService,
    private val ocrEngine: OcrEngine,
) {

    private fun db(): JalleTixDatabase = session.requireDb()
    private fun companyId() = session.requireCompanyId()

    fun listAll(): List<Receipt> = db().purchasesQueries.selectReceiptsByCompany(companyId()).executeAsList()

    /**
     * This looks up by id alone, without the company filter that listAll applies.
     */
    fun byId(id: String): Receipt? =
        db().purchasesQueries.selectReceiptById(id).executeAsOneOrNull()

    fun fieldsFor(receipt: Receipt): List<Ocr_result> = archive.ocrResultsFor(receipt.document_id)

    /**
     * Nimmt einen Beleg entgegen: archiviert, schlägt Felder vor, legt den Beleg an.
     *
     * Ist dem archivierten Dokument bereits ein Beleg zugeordnet, wird dieser zurückgegeben.
     */
    fun importFile(
        fileName: String,
        bytes: ByteArray,
        mimeType: String,
        source: DocumentSource,
        now: Instant,
        defaultAccountResolver: (supplierName: String?) -> String? = { null },
    ): Receipt {
        val document = archive.importBytes(
            originalFilename = fileName,
            bytes = bytes,
            mimeType = mimeType,
            source = source,
            now = now,
        ).document

        // If this document already has a receipt, it is returned before OCR runs, so no second
        // receipt or second set of OCR results is recorded.
        db().purchasesQueries.selectReceiptByDocument(document.id).executeAsOneOrNull()?.let { existing ->
            return existing
        }

        // OCR results are stored on the document before the receipt row exists.
        val fields = ocrEngine.extractFields(bytes, mimeType, fileName)
        archive.recordOcrResults(document.id, fields, now)

        // Unsichere Erkennung (unter 70 %) schickt den Beleg in die Prüfung.
        val needsReview = fields.any { it.confidence < OCR_REVIEW_THRESHOLD }
        // If OCR reports a field more than once, associateBy keeps the last entry.
        val byField = fields.associateBy { it.field }

        val merchant = byField[OcrField.SUPPLIER]?.value
        // A value that fails to parse becomes null instead of failing the import. A null VAT later
        // makes vatNeedsReview true.
        val paidOn = byField[OcrField.DATE]?.value?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val gross = byField[OcrField.GROSS]?.value?.let { runCatching { Money.of(Decimal.parseGerman(it)) }.getOrNull() }
        val net = byField[OcrField.NET]?.value?.let { runCatching { Money.of(Decimal.parseGerman(it)) }.getOrNull() }
        val vat = byField[OcrField.VAT]?.value?.let { runCatching { Money.of(Decimal.parseGerman(it)) }.getOrNull() }

        // Kontovorschlag anhand des erkannten Händlers.
        val suggestedAccount = defaultAccountResolver(merchant)

        val id = IdGenerator.newId()
        db().purchasesQueries.insertReceipt(
            id = id,
            company_id = companyId(),
            document_id = document.id,
            status = if (needsReview) "PRUEFEN" else "BEREIT",
            needs_review = needsReview,
            merchant_guess = merchant,
            date_guess = paidOn,
            gross_guess = gross,
            net_guess = net,
            vat_guess = vat,
            suggested_account_id = suggestedAccount,
            payment_info = null,
            created_at = now,
            updated_at = now,
        )
        // The row is read back so the caller gets the stored values; executeAsOne throws if the
        // insert left no row.
        return db().purchasesQueries.selectReceiptById(id).executeAsOne()
    }

    /** Stellt den Beleg zurück: der Status bleibt, nur der Zeitstempel wird aktualisiert. */
    fun markLater(id: String, now: Instant) {
        // An unknown id is ignored silently.
        val receipt = byId(id) ?: return
        // The current status is passed back unchanged, so only updated_at moves.
        db().purchasesQueries.updateReceiptStatus(
            receipt.status, now, id,
        )
    }

    fun updateSuggestedAccount(id: String, accountId: String, now: Instant) {
        db().purchasesQueries.updateReceiptAccount(accountId, now, id)
    }

    /** Zahlungsangabe aus dem Beleg. */
    fun updatePayment(id: String, payment: ReceiptPayment, now: Instant) {
        db().purchasesQueries.updateReceiptPayment(payment.label, now, id)
    }

    /** Ob der Beleg noch einen Steuersatz braucht: es wurde kein Steuerbetrag erkannt. */
    fun vatNeedsReview(receipt: Receipt): Boolean = receipt.vat_guess == null

    /**
     * Prüft, ob die Steuer des Belegs bekannt ist.
     *
     * Wirft [PurchaseRuleException], solange kein Steuerbetrag vorliegt.
     */
    fun requireVatKnown(receipt: Receipt) {
        if (vatNeedsReview(receipt)) {
            throw PurchaseRuleException(
                what = "Steuersatz fehlt.",
                why = "Auf dem Beleg wurde kein Steuerbetrag erkannt.",
                action = VAT_PICK_HINT,
            )
        }
    }

    /**
     * Legt den Steuersatz fest und leitet Betrag und USt einheitlich ab.
     *
     * Aus dem Brutto wird der Netto zurückgerechnet und die USt ist ihre Differenz —
     * Netto + USt = Brutto exakt.
     *
     * Wirft [PurchaseRuleException], wenn der Satz nicht wählbar ist oder kein Brutto vorliegt.
     */
    fun assignVatRate(id: String, rate: VatRate, now: Instant, fallbackGross: Money? = null) {
        // The rate is checked before the lookup, so an unsupported rate is rejected even for an
        // unknown id.
        if (rate !in SELECTABLE_VAT_RATES) {
            throw PurchaseRuleException(
                what = "USt-Satz nicht möglich.",
                why = "Für Belege sind nur 19 %, 7 % und 0 % wählbar.",
                action = "Einen dieser Sätze wählen.",
            )
        }
        val receipt = checkNotNull(byId(id)) { "Beleg $id nicht gefunden" }
        // The recognised gross takes precedence; fallbackGross is used only when none was
        // recognised.
        val gross = receipt.gross_guess ?: fallbackGross
            ?: throw PurchaseRuleException(
                what = "Kein Betrag erkannt.",
                why = "Ohne Bruttobetrag lässt sich die USt nicht berechnen.",
                action = "Den Beleg manuell als Ausgabe erfassen.",
            )
        // At 0 % the net equals the gross and the VAT becomes zero. Otherwise the gross is divided
        // by (1 + rate) at scale 6; for example, 119.00 at 19 % gives net 100.00. The VAT is
        // written as gross minus net, so net plus VAT is always the gross.
        val net = if (rate.percent.isZero) gross else Money.of(gross.amount.divide(Decimal.ONE + rate.factor(), 6))

        db().purchasesQueries.updateReceiptVat(
            vat_guess = gross - net,
            net_guess = net,
            updated_at = now,
            id = id,
        )
    }

    /**
     * Erklärt einen Beleg als fertige Ausgabe.
     *
     * Die Ausgabe wird über den übergebenen [ExpenseRepository] angelegt und mit dem
     * Archivdokument des Belegs verknüpft.
     */
    fun confirmAsExpense(
        id: String,
        request: QuickExpenseRequest,
        expenseRepository: ExpenseRepository,
        profile: String,
        now: Instant,
    ): Expense = TransactionRunner.runAtomic(db()) {
        val receipt = checkNotNull(byId(id)) { "Beleg $id nicht gefunden" }
        // The VAT rule is checked before anything is created or linked.
        requireVatKnown(receipt)
        // The document id always comes from the receipt, whatever the request holds.
        val expense = expenseRepository.create(
            request.copy(documentId = receipt.document_id),
            profile,
            now,
        )
        // Archivdokument mit der Ausgabe verknüpfen.
        archive.linkToEntity(receipt.document_id, DocumentEntityType.EXPENSE, expense.id)
        db().purchasesQueries.updateReceiptBooking("GEBUCHT", expense.id, null, now, id)
        // Zahlungsart aus dem Formular übernehmen.
        db().purchasesQueries.updateReceiptPayment(ReceiptPayment.of(request.paymentMethod), now, id)
        expense
    }

    /**
     * Erklärt einen Beleg als fertige *offene* Zahlung.
     *
     * Legt zum Lieferanten eine Eingangsrechnung an und bucht sie; der Beleg gilt danach als
     * gebucht und unbezahlt.
     */
    fun confirmAsOpenPayable(
        id: String,
        request: QuickExpenseRequest,
        incomingInvoiceRepository: IncomingInvoiceRepository,
        supplierMatcher: SupplierMatcher,
        profile: String,
        now: Instant,
    ): Incoming_invoice = TransactionRunner.runAtomic(db()) {
        val receipt = checkNotNull(byId(id)) { "Beleg $id nicht gefunden" }
        requireVatKnown(receipt)

        // A blank or whitespace-only merchant counts as missing.
        val merchant = request.merchant?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw PurchaseRuleException(
                what = "Kein Lieferant erkannt.",
                why = "Eine offene Zahlung braucht einen Lieferanten, auf dem die Verbindlichkeit " +
                    "gebucht wird.",
                action = "Zahlung \"Bank\" oder \"Kasse\" wählen oder den Beleg manuell als " +
                    "Eingangsrechnung erfassen.",
            )

        // Der Lieferant wird aufgelöst oder neu angelegt.
        val supplierId = supplierMatcher.matchOrCreate(merchant, null, null, now).first

        // Netto so wählen (±1 Cent), dass Netto + USt den Brutto exakt trifft.
        val rate = request.vatRate
        // This uses the form's gross and rate, not the receipt's guesses. requireVatKnown above
        // only checks that the receipt has a recognised VAT amount.
        val base = if (rate.percent.isZero) request.gross
        else Money.of(request.gross.amount.divide(Decimal.ONE + rate.factor(), 6))
        val cent = Money.of(Decimal.parsePlain("0.01"))
        // Candidates are tried in this order: base, one cent up, one cent down. The first whose
        // net plus MoneyMath.vatFor equals request.gross wins. If none matches, base stays and the
        // booked total can differ from the gross.
        val net = listOf(base, base + cent, base - cent)
            .firstOrNull { it + MoneyMath.vatFor(it, rate) == request.gross } ?: base
        val invoice = incomingInvoiceRepository.createManual(
            request = ManualIncomingInvoiceRequest(
                supplierId = supplierId,
                invoiceNumber = null,
                invoiceDate = request.date,
                dueDate = null,
                categoryAccountId = request.categoryAccountId,
                notes = "Aus Beleg, noch nicht bezahlt",
                lines = listOf(
                    ManualLineRequest(
                        description = request.description ?: "Beleg $merchant",
                        quantity = Quantity.of(Decimal.ONE),
                        unitCode = "C62",
                        unitPrice = UnitPrice.of(net.amount),
                        vatCategory = VatCategoryCode.STANDARD,
                        vatRate = rate,
                        accountId = request.categoryAccountId,
                    ),
                ),
                documentId = receipt.document_id,
            ),
            now = now,
        )

        // A posting failure is rethrown as PurchaseRuleException, so the receipt is not marked as
        // booked or open below.
        when (val posted = incomingInvoiceRepository.postToAccounting(invoice.id, profile, now)) {
            is Outcome.Failure -> throw PurchaseRuleException(posted.error.what, posted.error.why, posted.error.action)
            is Outcome.Success -> Unit
        }

        // The invoice id is set and the expense id is null, the reverse of confirmAsExpense.
        db().purchasesQueries.updateReceiptBooking("GEBUCHT", null, invoice.id, now, id)
        // Zahlungsart auf „offen“ setzen.
        db().purchasesQueries.updateReceiptPayment(ReceiptPayment.OPEN.label, now, id)
        // The invoice is read again after posting, so the returned row reflects the posted state.
        // The !! throws if it is absent.
        incomingInvoiceRepository.byId(invoice.id)!!
    }

    /**
     * Erklärt einen Beleg als fertige Eingangsrechnung, angelegt aus der übergebenen
     * Anfrage mit dem Archivdokument des Belegs.
     */
    fun confirmAsIncomingInvoice(
        id: String,
        request: ManualIncomingInvoiceRequest,
        incomingInvoiceRepository: IncomingInvoiceRepository,
        now: Instant,
    ): Incoming_invoice = TransactionRunner.runAtomic(db()) {
        // Unlike the other confirm paths, this one neither requires a known VAT amount nor sets a
        // payment method.
        val receipt = checkNotNull(byId(id)) { "Beleg $id nicht gefunden" }
        val invoice = incomingInvoiceRepository.createManual(
            request.copy(documentId = receipt.document_id),
            now,
        )
        db().purchasesQueries.updateReceiptBooking("GEBUCHT", null, invoice.id, now, id)
        invoice
    }

    companion object {
        /** Steuersätze, die für einen Beleg wählbar sind. */
        private val SELECTABLE_VAT_RATES: List<VatRate> = listOf(19, 7, 0).map { VatRate.ofInt(it) }

        /**
         * Public so that callers can show the same hint that requireVatKnown uses as its action.
         */
        const val VAT_PICK_HINT = "Bitte zuerst die USt wählen (19 %, 7 % oder 0 %)."
    }
}
