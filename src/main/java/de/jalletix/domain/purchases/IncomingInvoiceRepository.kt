/*
 * Stores incoming invoices for the session's company and carries them through posting, payables
 * and payment. Invoices come either from manual line requests, whose totals are computed here, or
 * from a parsed e-invoice, whose header totals are taken as given. Both routes share
 * insertInvoiceAndLines inside one TransactionRunner.runAtomic block and may link an archived
 * document. Posting builds posting lines (grouped expense and input-tax lines, or reverse-charge
 * lines from AccountingEngine), finalizes them through JournalService, opens an open item and
 * stores the journal entry id, which later calls treat as the "posted" marker. Payments need that
 * id or post first, then settle the open item and mirror its status onto the invoice.
 */
package de.jalletix.domain.purchases

import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.core.format.GermanFormat
import de.jalletix.core.ids.IdGenerator
import de.jalletix.core.money.Money
import de.jalletix.core.money.MoneyMath
import de.jalletix.core.money.VatRate
import de.jalletix.data.Incoming_invoice
import de.jalletix.data.Incoming_invoice_line
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.tx.TransactionRunner
import de.jalletix.domain.accounting.AccountRole
import de.jalletix.domain.accounting.AccountingEngine
import de.jalletix.domain.accounting.DocumentReferenceType
import de.jalletix.domain.accounting.JournalService
import de.jalletix.domain.accounting.OpenItemService
import de.jalletix.domain.accounting.PartnerType
import de.jalletix.domain.accounting.PostingLine
import de.jalletix.domain.accounting.TaxCodeRegistry
import de.jalletix.domain.accounting.UnknownTaxRateException
import de.jalletix.domain.accounting.VatLeg
import de.jalletix.domain.accounting.VatSpec
import de.jalletix.domain.company.CompanySettingsRepository
import de.jalletix.domain.documents.DocumentArchiveService
import de.jalletix.domain.documents.DocumentEntityType
import de.jalletix.domain.session.CompanySession
import de.jalletix.einvoice.ParsedEInvoice
import de.jalletix.model.invoice.VatCategoryCode
import kotlinx.datetime.LocalDate
import kotlin.time.Instant

/**
 * Eingangsrechnungen — erfassen (manuell und aus E-Rechnung), Dubletten
 * erkennen und über die Buchungslogik in Buchung, Verbindlichkeit und
 * Zahlung führen.
 */
class IncomingInvoiceRepository(
    private val session: CompanySession,
    private val supplierMatcher: SupplierMatcher,
) {
    /**
     * Resolved from the session on every call rather than cached, so each query runs against
     * whatever database and company the session holds at that moment.
     */
    private fun db(): JalleTixDatabase = session.requireDb()
    private fun companyId(): String = session.requireCompanyId()

    // ── Lesen ───────────────────────────────────────────────────────

    fun listAll(): List<Incoming_invoice> =
        db().purchasesQueries.selectIncomingInvoicesByCompany(companyId()).executeAsList()

    /**
     * Returns null when no row has this id; posting and payment turn that null into a
     * PurchaseRuleException.
     */
    fun byId(id: String): Incoming_invoice? =
        db().purchasesQueries.selectIncomingInvoiceById(id).executeAsOneOrNull()

    /**
     * Lines come back in the order the query defines; supplierInvoiceLines groups them, so their
     * order only affects the order of the posting groups.
     */
    fun linesFor(incomingInvoiceId: String): List<Incoming_invoice_line> =
        db().purchasesQueries.selectLinesByIncomingInvoice(incomingInvoiceId).executeAsList()

    /** Mögliche Dubletten: gleicher Lieferant UND (Rechnungsnummer oder Betrag + Datum). */
    fun findDuplicates(
        supplierId: String?,
        invoiceNumber: String?,
        gross: Money,
        invoiceDate: LocalDate,
    ): List<Incoming_invoice> {
        // Both duplicate queries are keyed by supplier, so an invoice without a supplier never
        // reports duplicates.
        if (supplierId == null) return emptyList()
        val db = db()
        val companyId = companyId()
        // The number-based query runs only when an invoice number exists; otherwise that half of
        // the result is empty.
        val byNumber = invoiceNumber?.let {
            db.purchasesQueries
                .selectPossibleDuplicatesByNumber(companyId, supplierId, it)
                .executeAsList()
        } ?: emptyList()
        // The amount-plus-date query always runs, so an invoice with a different number but the
        // same gross and date is still reported.
        val byAmount = db.purchasesQueries
            .selectPossibleDuplicatesByAmount(companyId, supplierId, gross, invoiceDate)
            .executeAsList()
        // An invoice found by both queries appears once, keeping its first occurrence, so number
        // matches come before amount-only matches.
        return (byNumber + byAmount).distinctBy { it.id }
    }

    // ── Manuell erfassen ────────────────────────────────────────────

    /** Summen aus Positionen rechnen (Netto je Position, Summen aggregiert). */
    private fun computeTotals(
        lines: List<ManualLineRequest>,
    ): Triple<List<Money>, Money, Money> {
        // A line missing quantity or unit price counts as zero net, and its VAT is then computed
        // from zero.
        val nets = lines.map { line ->
            if (line.quantity != null && line.unitPrice != null) {
                MoneyMath.lineNet(line.quantity, line.unitPrice)
            } else {
                Money.zero()
            }
        }
        // Per-line VAT stays in request order, because insertInvoiceAndLines reads it back by list
        // index for each position.
        val vats = lines.zip(nets).map { (line, net) -> MoneyMath.vatFor(net, line.vatRate) }
        // Header totals are sums of already computed per-line values, so any per-line rounding in
        // MoneyMath carries into the header.
        val net = nets.fold(Money.zero()) { acc, m -> acc.plus(m) }
        val vat = vats.fold(Money.zero()) { acc, m -> acc.plus(m) }
        // The per-line nets are not returned; insertInvoiceAndLines recomputes each line net with
        // the same quantity and unit-price rule.
        return Triple(vats, net, vat)
    }

    /**
     * Unlike posting and payment, this method is not wrapped in guarded, so any exception reaches
     * the caller directly instead of as an Outcome.
     */
    fun createManual(request: ManualIncomingInvoiceRequest, now: Instant): Incoming_invoice {
        val (vats, net, vat) = computeTotals(request.lines)
        // Gross is derived, never entered: for example, net 150.00 and VAT 22.50 give a stored
        // gross of 172.50.
        val gross = net.plus(vat)
        // Header, lines and document link are written inside one runAtomic block, so the link sees
        // the new invoice id.
        return TransactionRunner.runAtomic(db()) {
            val invoice = insertInvoiceAndLines(
                supplierId = request.supplierId,
                invoiceNumber = request.invoiceNumber,
                invoiceDate = request.invoiceDate,
                dueDate = request.dueDate,
                net = net,
                vat = vat,
                gross = gross,
                currency = request.currency,
                categoryAccountId = request.categoryAccountId,
                source = IncomingInvoiceSource.MANUAL,
                einvoiceFormat = null,
                buyerReference = null,
                validationReportJson = null,
                notes = request.notes,
                documentId = request.documentId,
                lines = request.lines,
                vats = vats,
                now = now,
            )
            // The document link is made only when a document id was supplied, and only after the
            // insert, because it needs the invoice id.
            request.documentId?.let {
                DocumentArchiveService(session).linkToEntity(
                    it, DocumentEntityType.INCOMING_INVOICE, invoice.id,
                )
            }
            invoice
        }
    }

    // ── Aus E-Rechnung anlegen ──────────────────────────────────────

    /**
     * Legt eine Eingangsrechnung aus einer erfolgreich geparsten
     * E-Rechnung an: Lieferant zuordnen/anlegen (SupplierMatcher),
     * Prüfbericht als JSON speichern, Beleg verknüpfen,
     * Dublettenwarnung liefern.
     */
    fun createFromEInvoice(
        parsed: ParsedEInvoice,
        documentId: String?,
        now: Instant,
    ): IncomingInvoiceImportResult {
        val doc = parsed.document
        // Supplier matching or creation runs before and outside the invoice transaction, using
        // seller name and VAT id only; no IBAN is passed.
        val (supplierId, matchOutcome) = supplierMatcher.matchOrCreate(
            name = doc.seller.name,
            vatId = doc.seller.vatId,
            iban = null,
            now = now,
        )
        val gross = doc.totals.grandTotal
        // The duplicate check runs before the insert, so the invoice created here can never appear
        // among its own duplicates.
        val duplicates = findDuplicates(supplierId, doc.number, gross, doc.issueDate)

        // E-invoice lines are turned into ManualLineRequest so the shared insert path can be
        // reused; no accountId argument is given here.
        val lines = doc.lines.map {
            ManualLineRequest(
                description = it.name,
                quantity = it.quantity,
                unitCode = it.unitCode,
                unitPrice = it.unitPrice,
                vatCategory = it.vatCategory,
                vatRate = it.vatRate,
            )
        }
        // VAT per line is computed from the e-invoice's own line net, while the stored line net is
        // recomputed from quantity and unit price during insert.
        val vats = doc.lines.map { MoneyMath.vatFor(it.net, it.vatRate) }

        val invoice = TransactionRunner.runAtomic(db()) {
            // Header net, VAT and gross come from the document's totals rather than from summing
            // lines, so header and line sums may differ; supplierInvoiceLines spreads such
            // differences at posting time. A non-blank Leitweg-ID is preferred over the buyer
            // reference.
            val created = insertInvoiceAndLines(
                supplierId = supplierId,
                invoiceNumber = doc.number,
                invoiceDate = doc.issueDate,
                dueDate = doc.dueDate,
                net = doc.totals.taxBasis,
                vat = doc.totals.taxTotal,
                gross = gross,
                currency = doc.currency.isoCode,
                categoryAccountId = null,
                source = IncomingInvoiceSource.EINVOICE,
                einvoiceFormat = parsed.format.name,
                buyerReference = doc.buyer.leitwegId?.takeIf { it.isNotBlank() }
                    ?: doc.buyer.buyerReference,
                validationReportJson = ValidationReportJson.encode(parsed.report),
                notes = null,
                documentId = documentId,
                lines = lines,
                vats = vats,
                now = now,
            )
            // Beleg mit der Eingangsrechnung verknüpfen
            documentId?.let {
                DocumentArchiveService(session).linkToEntity(
                    it, DocumentEntityType.INCOMING_INVOICE, created.id,
                )
            }
            created
        }
        // Duplicates are only reported back as a warning; the invoice is inserted whether or not
        // any were found.
        return IncomingInvoiceImportResult(
            invoice = invoice,
            supplierMatch = matchOutcome,
            duplicates = duplicates,
        )
    }

    /**
     * Both callers run this inside runAtomic. Every new invoice starts with payment status "OPEN"
     * and a null journal_entry_id, which postInTransaction reads as "not yet posted".
     */
    private fun insertInvoiceAndLines(
        supplierId: String?,
        invoiceNumber: String?,
        invoiceDate: LocalDate,
        dueDate: LocalDate?,
        net: Money,
        vat: Money,
        gross: Money,
        currency: String,
        categoryAccountId: String?,
        source: IncomingInvoiceSource,
        einvoiceFormat: String?,
        buyerReference: String?,
        validationReportJson: String?,
        notes: String?,
        documentId: String?,
        lines: List<ManualLineRequest>,
        vats: List<Money>,
        now: Instant,
    ): Incoming_invoice {
        val db = db()
        val cid = companyId()
        val id = IdGenerator.newId()
        db.purchasesQueries.insertIncomingInvoice(
            id = id,
            company_id = cid,
            supplier_id = supplierId,
            invoice_number = invoiceNumber,
            invoice_date = invoiceDate,
            due_date = dueDate,
            net = net,
            vat = vat,
            gross = gross,
            currency = currency,
            category_account_id = categoryAccountId,
            payment_status = "OPEN",
            document_id = documentId,
            source = source.name,
            einvoice_format = einvoiceFormat,
            buyer_reference = buyerReference,
            validation_report_json = validationReportJson,
            notes = notes,
            journal_entry_id = null,
            created_at = now,
            updated_at = now,
        )
        // Positions are numbered from 1 in list order; a line without a matching entry in vats
        // gets zero VAT.
        lines.forEachIndexed { i, line ->
            val lineNet = if (line.quantity != null && line.unitPrice != null) {
                MoneyMath.lineNet(line.quantity, line.unitPrice)
            } else {
                Money.zero()
            }
            db.purchasesQueries.insertIncomingInvoiceLine(
                id = IdGenerator.newId(),
                incoming_invoice_id = id,
                position = (i + 1).toLong(),
                description = line.description,
                quantity = line.quantity,
                unit_code = line.unitCode,
                unit_price = line.unitPrice,
                net = lineNet,
                vat_rate = line.vatRate,
                vat_amount = vats.getOrElse(i) { Money.zero() },
                account_id = line.accountId,
                tax_code = inputTaxCode(db, cid, line, invoiceDate),
            )
        }
        // Reads the row back so the caller gets the stored record; executeAsOne fails if the row
        // is absent.
        return db.purchasesQueries.selectIncomingInvoiceById(id).executeAsOne()
    }

    /**
     * Vorsteuer-Steuercode für Positionen mit Regelsteuersatz (nicht 0 %);
     * null, wenn kein passender Code existiert.
     */
    private fun inputTaxCode(
        db: JalleTixDatabase,
        companyId: String,
        line: ManualLineRequest,
        date: LocalDate,
    ): String? {
        // Only STANDARD-category lines with a non-zero rate receive a code; for example, a 0 %
        // line or a line of any other category stores null.
        if (line.vatCategory != VatCategoryCode.STANDARD || line.vatRate.percent.isZero) return null
        return try {
            TaxCodeRegistry.resolveByRate(
                db, companyId, TaxCodeRegistry.STANDARD_INPUT_CODES, line.vatRate, date,
            ).code
        } catch (e: UnknownTaxRateException) {
            // An unknown rate yields null instead of failing the insert; at posting, a deductible
            // group with VAT but no code is then rejected.
            null
        }
    }

    fun updatePaymentStatus(id: String, status: PaymentStatus, now: Instant) {
        // Writes the status name directly, with no check against the invoice's open item or
        // journal entry.
        db().purchasesQueries.updateIncomingInvoicePaymentStatus(status.name, now, id)
    }

    fun updateCategoryAccount(id: String, accountId: String?, now: Instant) {
        db().purchasesQueries.updateIncomingInvoiceCategoryAccount(accountId, now, id)
    }

    // ── Buchung ─────────────────────────────────────────────────────

    /** Kontenrolle des Aufwandskontos für eine Buchung nach § 13b. */
    private fun resolveExpenseRole(
        db: JalleTixDatabase,
        accountId: String?,
    ): AccountRole {
        // Used only on the reverse-charge path, where the expense account must carry an account
        // role; unlike expenseTarget, there is no direct-account fallback and no own-tax-logic
        // check.
        if (accountId == null) {
            throw PurchaseRuleException(
                what = "Kein Aufwandskonto ausgewählt.",
                why = "Die Rechnung hat kein Aufwandskonto.",
                action = "Konto in der Rechnung wählen.",
            )
        }
        val account = db.accountingQueries.selectAccountById(accountId).executeAsOneOrNull()
            ?: throw PurchaseRuleException(
                what = "Konto nicht gefunden.",
                why = "Das Konto $accountId existiert nicht.",
                action = "Ein anderes Konto wählen.",
            )
        // The stored role string is converted with valueOf, which throws IllegalArgumentException
        // for an unknown name; guarded reports that as the fallback error.
        account.role?.let { return AccountRole.valueOf(it) }
        throw PurchaseRuleException(
            what = "Konto für § 13b nicht geeignet.",
            why = "Das Konto ${account.number} ${account.name} kann bei Reverse " +
                "Charge nicht verwendet werden.",
            action = "Ein Aufwandskonto mit Kontenrolle (z. B. Fremdleistungen) wählen.",
        )
    }

    /**
     * Ziel der Aufwandsbuchung: Ein Konto mit Rolle wird über die
     * `AccountRole` angesteuert, ein Konto ohne Rolle direkt über seine
     * `accountId`.
     *
     * Ein Konto mit eigener Steuerlogik wird abgelehnt
     * ([ExpenseAccountRules.refusal]).
     */
    private fun expenseTarget(
        db: JalleTixDatabase,
        accountId: String?,
    ): Pair<AccountRole?, String?> {
        // Exactly one half of the returned pair is non-null: the role when the account has one,
        // otherwise the account id itself.
        if (accountId == null) {
            throw PurchaseRuleException(
                what = "Kein Aufwandskonto ausgewählt.",
                why = "Die Rechnung hat kein Aufwandskonto.",
                action = "Konto in der Rechnung wählen.",
            )
        }
        val account = db.accountingQueries.selectAccountById(accountId).executeAsOneOrNull()
            ?: throw PurchaseRuleException(
                what = "Konto nicht gefunden.",
                why = "Das Konto $accountId existiert nicht.",
                action = "Ein anderes Konto wählen.",
            )
        // The own-tax-logic refusal is checked before the role, so such an account is rejected
        // even if it carries a role.
        if (ExpenseAccountRules.hasOwnTaxLogic(db, account.company_id, account)) {
            throw ExpenseAccountRules.refusal(account)
        }
        account.role?.let { return AccountRole.valueOf(it) to null }
        return null to accountId
    }

    /**
     * Ob die Gesellschaft Vorsteuer geltend machen darf: nur wenn sie
     * umsatzsteuerpflichtig und kein Kleinunternehmer ist.
     */
    private fun deductsInputVat(db: JalleTixDatabase): Boolean {
        val company = CompanySettingsRepository.getCompany(db, companyId())
        // Both conditions must hold; a VAT-liable small business still posts its VAT onto expense.
        return company.vat_liable && !company.kleinunternehmer
    }

    /**
     * Buchungssätze zur Eingangsrechnung erzeugen + bestätigen
     * (Lieferantenrechnung, regulär oder nach § 13b).
     */
    fun postToAccounting(
        id: String,
        profile: String,
        now: Instant,
        reverseCharge: Boolean = false,
        euService: Boolean = false,
        reverseChargeVatRate: VatRate = VatRate.ofInt(19),
    ): Outcome<String> = guarded("Buchung nicht möglich.") {
        // The whole posting runs inside one runAtomic block, and guarded sits outside it so rule
        // violations come back as Outcome failures.
        TransactionRunner.runAtomic(db()) {
            postInTransaction(id, profile, now, reverseCharge, euService, reverseChargeVatRate)
        }
    }

    private fun postInTransaction(
        id: String,
        profile: String,
        now: Instant,
        reverseCharge: Boolean,
        euService: Boolean,
        reverseChargeVatRate: VatRate,
    ): String {
        val db = db()
        val invoice = byId(id) ?: throw PurchaseRuleException(
            what = "Eingangsrechnung nicht gefunden.",
            why = "Die Rechnung existiert nicht mehr.",
            action = "Liste neu laden.",
        )
        // A stored journal entry id means the invoice is already posted, so a second call is
        // rejected instead of creating a second entry and open item.
        if (invoice.journal_entry_id != null) {
            throw PurchaseRuleException(
                what = "Bereits gebucht.",
                why = "${invoice.invoice_number ?: "Die Rechnung"} ist bereits gebucht.",
                action = "Keine weitere Aktion nötig.",
            )
        }
        // The supplier is required on both paths because the payables line and the open item are
        // tied to it.
        val supplierId = invoice.supplier_id ?: throw PurchaseRuleException(
            what = "Kein Lieferant zugeordnet.",
            why = "Ohne Lieferant kann keine Verbindlichkeit gebucht werden.",
            action = "Lieferanten zuordnen.",
        )
        // Deductibility is read once from the company settings and applies to both the
        // reverse-charge and the regular path.
        val deductible = deductsInputVat(db)
        val lines = if (reverseCharge) {
            val expenseRole = resolveExpenseRole(db, invoice.category_account_id)
            // Reverse charge uses only the header net and one rate for the whole invoice (19 % by
            // default); the stored lines and their tax codes are not used.
            val taxed = AccountingEngine.reverseChargeRecipientInvoice(
                supplierId = supplierId,
                incomingInvoiceId = id,
                expenseRole = expenseRole,
                net = invoice.net,
                vatRate = reverseChargeVatRate,
                euService = euService,
            )
            // Ohne Vorsteuerabzug geht die Vorsteuer aus § 13b auf den Aufwand.
            if (deductible) taxed else nonDeductibleReverseCharge(taxed)
        } else {
            // The regular path builds grouped lines from the stored positions and ends with the
            // payables credit.
            supplierInvoiceLines(db, invoice, supplierId, deductible)
        }
        // Booking date and document date are both the invoice date, not the posting time.
        val entryId = JournalService.postAndFinalize(
            db = db,
            companyId = companyId(),
            bookingDate = invoice.invoice_date,
            documentDate = invoice.invoice_date,
            description = "Eingangsrechnung ${invoice.invoice_number ?: id}",
            lines = lines,
            profile = profile,
            now = now,
            reference = invoice.invoice_number,
            sourceEntityType = "INCOMING_INVOICE",
            sourceEntityId = id,
        )
        // For example, a reverse-charge invoice with net 1000.00 opens a 1000.00 payable, while a
        // regular invoice opens its gross amount.
        OpenItemService.createFromIncomingInvoice(
            db = db,
            companyId = companyId(),
            supplierId = supplierId,
            incomingInvoiceId = id,
            // §-13b-Verbindlichkeit gegenüber dem Lieferanten ist netto;
            // die Steuer schuldet der Empfänger an das Amt.
            amount = if (reverseCharge) invoice.net else invoice.gross,
            dueDate = invoice.due_date,
            now = now,
        )
        // The entry id is stored last; from then on this invoice counts as posted for
        // postInTransaction and recordManualPayment.
        db.purchasesQueries.updateIncomingInvoiceJournalEntry(entryId, now, id)
        return entryId
    }

    /**
     * Ohne abzugsfähige Vorsteuer: die Vorsteuerzeile der §-13b-Buchung
     * entfällt, ihr Betrag wird der Bemessungsgrundlage (Aufwandszeile)
     * zugeschlagen.
     */
    private fun nonDeductibleReverseCharge(lines: List<PostingLine>): List<PostingLine> {
        // The input-tax line is the first line with a TAX leg and a non-zero debit; first throws
        // NoSuchElementException when none exists, which guarded turns into the fallback error.
        val vstLine = lines.first {
            it.vat?.leg == VatLeg.TAX && !it.debit.isZero
        }
        // Removal compares by identity, so only that exact instance is dropped even if an equal
        // line exists.
        return lines
            .filter { it !== vstLine }
            .map { line ->
                if (line.vat?.leg == VatLeg.BASE) {
                    // Each BASE-leg line receives the full input-tax amount; for example, base
                    // debit 1000.00 plus tax debit 190.00 becomes one base debit of 1190.00.
                    line.copy(debit = line.debit.plus(vstLine.debit))
                } else {
                    line
                }
            }
    }

    private fun supplierInvoiceLines(
        db: JalleTixDatabase,
        invoice: Incoming_invoice,
        supplierId: String,
        deductible: Boolean,
    ): List<PostingLine> {
        // Lines are read from the database, so their stored tax codes and VAT amounts drive the
        // grouping.
        val invoiceLines = linesFor(invoice.id)
        val zero = Money.zero()
        // Aufwands- und Steuerzeilen auf den Beleg beziehen
        val ref = { l: PostingLine ->
            l.copy(
                documentReferenceType = DocumentReferenceType.INCOMING_INVOICE,
                documentReferenceId = invoice.id,
            )
        }
        // Buchungsgruppen: Konto + Steuersatz + Steuercode.
        data class Group(val accountId: String?, val rate: VatRate, val taxCode: String?)
        // Without positions, the invoice is posted as one group on its category account at a zero
        // rate.
        val groups = if (invoiceLines.isEmpty()) {
            // Ohne Positionen ist bei Steuerbetrag der Steuersatz unbekannt.
            if (!invoice.vat.isZero && deductible) {
                // Rejected only when VAT is non-zero and deductible; a non-deductible invoice can
                // still post gross onto expense without knowing the rate.
                throw PurchaseRuleException(
                    what = "Positionen fehlen.",
                    why = "Ohne Positionen ist der Steuersatz der Vorsteuer unbekannt.",
                    action = "Positionen mit Steuersatz erfassen.",
                )
            }
            mapOf(
                Group(invoice.category_account_id, VatRate.ZERO, null) to
                    (invoice.net to invoice.vat),
            )
        } else {
            // A line's own account overrides the invoice category account, and a missing rate
            // counts as zero; lines sharing account, rate and code are summed.
            invoiceLines.groupBy {
                Group(it.account_id ?: invoice.category_account_id, it.vat_rate ?: VatRate.ZERO, it.tax_code)
            }.mapValues { (_, ls) ->
                ls.fold(zero to zero) { (n, v), l ->
                    n.plus(l.net) to v.plus(l.vat_amount)
                }
            }
        }.toMutableMap()

        // Rundungsdifferenzen: Netto auf die Gruppe mit dem größten Nettowert,
        // Steuer auf die Gruppe mit dem größten Steuerbetrag
        val netResidual = invoice.net.minus(
            groups.values.fold(zero) { acc, (net, _) -> acc.plus(net) },
        )
        // Residuals are header totals minus group sums; for example, header net 100.00 with group
        // nets 60.00 and 39.99 leaves a net residual of 0.01.
        val vatResidual = invoice.vat.minus(
            groups.values.fold(zero) { acc, (_, vat) -> acc.plus(vat) },
        )
        if (!netResidual.isZero || !vatResidual.isZero) {
            // groups is never empty here, since it holds either the single header group or at
            // least one line group, so maxBy cannot fail on emptiness.
            val largest = groups.maxBy { (_, amounts) -> amounts.first.abs().amount }.key
            val (net, vat) = groups.getValue(largest)
            val vatTarget = if (!vatResidual.isZero) {
                // VAT residual goes to the group with the largest absolute VAT among groups with
                // non-zero VAT, or to the largest-net group if all VAT is zero.
                groups.filterValues { !it.second.isZero }
                    .maxByOrNull { (_, amounts) -> amounts.second.abs().amount }?.key ?: largest
            } else {
                largest
            }
            // The net residual is written first; the VAT target is read back afterwards, so when
            // both targets are the same group, both adjustments are kept.
            groups[largest] = net.plus(netResidual) to vat
            val (targetNet, targetVat) = groups.getValue(vatTarget)
            groups[vatTarget] = targetNet to targetVat.plus(vatResidual)
        }

        val posting = mutableListOf<PostingLine>()
        // Groups keep their first-appearance order, so posting lines follow the order of the
        // stored positions.
        groups.forEach { (g, amounts) ->
            val (net, vat) = amounts
            // Every group's account goes through expenseTarget, so a missing, unknown or
            // own-tax-logic account aborts the whole posting.
            val (role, directAccountId) = expenseTarget(db, g.accountId)
            // For example, net 100.00 with VAT 19.00 and no deduction becomes one expense debit of
            // 119.00.
            if (vat.isZero || !deductible) {
                // Steuerfreie Aufwandszeile bzw. keine abzugsfähige Vorsteuer:
                // Steuer geht durchgebucht auf den Aufwand.
                posting += ref(PostingLine(role, net.plus(vat), zero, accountId = directAccountId))
            } else {
                // A tax code is required only when a separate input-tax line is posted.
                val taxCode = g.taxCode ?: throw PurchaseRuleException(
                    what = "Steuersatz unbekannt.",
                    why = "Für ${g.rate} gibt es keinen Vorsteuer-Steuercode.",
                    action = "Steuersatz der Position prüfen.",
                )
                posting += ref(PostingLine(role, net, zero, accountId = directAccountId)) // Bezug netto
                // The input-tax line carries no role or account; its target is given only through
                // the VatSpec with the stored code as candidate.
                posting += ref(
                    PostingLine(
                        accountRole = null,
                        debit = vat,
                        credit = zero,
                        vat = VatSpec(
                            leg = VatLeg.TAX,
                            rate = g.rate,
                            candidateCodes = listOf(taxCode),
                        ),
                    ),
                )
            }
        }
        // The payables credit is always the header gross, so the entry balances only if the debits
        // (net plus VAT after residuals) add up to it.
        posting += PostingLine(
            debit = zero,
            credit = invoice.gross,
            accountRole = AccountRole.PAYABLES,
            partnerType = PartnerType.SUPPLIER,
            partnerId = supplierId,
            documentReferenceType = DocumentReferenceType.INCOMING_INVOICE,
            documentReferenceId = invoice.id,
        )
        // All-zero lines are dropped; for example, a group of lines without quantity and price
        // produces no posting line.
        return posting.filter { !(it.debit.isZero && it.credit.isZero) }
    }

    /**
     * Manuelle Zahlung erfassen: Buchungssatz Verbindlichkeiten/Bank,
     * Zahlung am offenen Posten, Zahlstatus der Rechnung setzen.
     */
    fun recordManualPayment(
        id: String,
        amount: Money,
        paidOn: LocalDate,
        bankTransactionId: String?,
        profile: String,
        now: Instant,
        postFirst: Boolean = false,
    ): Outcome<Unit> = guarded("Zahlung nicht möglich.") {
        TransactionRunner.runAtomic(db()) {
            val db = db()
            // The invoice is a var because it is re-read after an optional posting.
            var invoice = byId(id) ?: throw PurchaseRuleException(
                what = "Eingangsrechnung nicht gefunden.",
                why = "Die Rechnung existiert nicht mehr.",
                action = "Liste neu laden.",
            )
            // An unposted invoice is rejected unless postFirst is set; then it is posted
            // regularly, never as reverse charge, within the same runAtomic block.
            if (invoice.journal_entry_id == null) {
                if (!postFirst) {
                    throw PurchaseRuleException(
                        what = "Rechnung ist noch nicht gebucht.",
                        why = "${invoice.invoice_number ?: "Die Rechnung"} wurde noch " +
                            "nicht mit \"Prüfen & buchen\" erfasst - es gibt keine " +
                            "Verbindlichkeit zu bezahlen.",
                        action = "Zuerst \"Prüfen & buchen\" ausführen.",
                    )
                }
                postInTransaction(
                    id = id,
                    profile = profile,
                    now = now,
                    reverseCharge = false,
                    euService = false,
                    reverseChargeVatRate = VatRate.ofInt(19),
                )
                // The re-read picks up the journal entry id just stored; the row was read earlier
                // in this block, so !! is expected to hold.
                invoice = byId(id)!!
            }
            // The amount is checked only after the optional posting, so an invalid amount still
            // ends the block with an exception after that posting.
            if (!amount.isPositive) {
                throw PurchaseRuleException(
                    what = "Ungültiger Betrag.",
                    why = "Der Zahlungsbetrag muss positiv sein.",
                    action = "Betrag korrigieren.",
                )
            }
            val supplierId = invoice.supplier_id ?: throw PurchaseRuleException(
                what = "Kein Lieferant zugeordnet.",
                why = "Ohne Lieferant keine Zahlung.",
                action = "Lieferanten zuordnen.",
            )
            val openItem = db.accountingQueries
                .selectOpenItemByIncomingInvoice(id)
                .executeAsOneOrNull()
                ?: throw PurchaseRuleException(
                    what = "Keine offene Verbindlichkeit.",
                    why = "Zu dieser Rechnung gibt es keinen offenen Posten.",
                    action = "Rechnung prüfen.",
                )
            // The open amount is original minus already paid; for example, 1190.00 original with
            // 500.00 paid leaves 690.00.
            val open = openItem.original_amount.minus(openItem.paid_amount)
            // Payment is allowed only for open, partially paid or overdue items with a positive
            // remainder.
            if (openItem.status !in setOf(
                    "OPEN",
                    "PARTIALLY_PAID",
                    "OVERDUE",
                ) || !open.isPositive
            ) {
                throw PurchaseRuleException(
                    what = "Bereits bezahlt.",
                    why = "${invoice.invoice_number ?: "Die Rechnung"} ist bereits bezahlt.",
                    action = "Keine weitere Zahlung erfassen.",
                )
            }
            // Overpayment is refused: with 690.00 open, 700.00 is rejected and 690.00 is accepted.
            if (amount.compareTo(open) > 0) {
                throw PurchaseRuleException(
                    what = "Betrag zu hoch.",
                    why = "Offen sind nur ${GermanFormat.money(open)}.",
                    action = "Betrag auf den offenen Betrag begrenzen.",
                )
            }
            // The payment entry is booked on the payment date and linked to the bank transaction
            // when an id is given.
            val lines = AccountingEngine.supplierPayment(supplierId, id, amount, bankTransactionId)
            JournalService.postAndFinalize(
                db = db,
                companyId = companyId(),
                bookingDate = paidOn,
                documentDate = paidOn,
                description = "Zahlung ${invoice.invoice_number ?: id}",
                lines = lines,
                profile = profile,
                now = now,
                sourceEntityType = "INCOMING_INVOICE",
                sourceEntityId = id,
            )
            // Settles the open item first, then mirrors its resulting status; any status other
            // than "PAID" is stored as partially paid.
            val settled = OpenItemService.settleWithResult(db, openItem.id, amount, now)
            db.purchasesQueries.updateIncomingInvoicePaymentStatus(
                when (settled.item.status) {
                    "PAID" -> PaymentStatus.PAID.name
                    else -> PaymentStatus.PARTIALLY_PAID.name
                },
                now,
                id,
            )
        }
    }

    // ── Hilfen ──────────────────────────────────────────────────────

    private fun <T> guarded(whatFallback: String, block: () -> T): Outcome<T> =
        try {
            // PurchaseRuleException texts pass through unchanged, while any other RuntimeException
            // gets the caller's fallback headline and its own message; other throwables are not
            // caught.
            Outcome.success(block())
        } catch (e: PurchaseRuleException) {
            Outcome.failure(
                AppError(
                    what = e.what,
                    why = e.why,
                    action = e.action,
                    dataSaved = false,
                    details = null,
                ),
            )
        } catch (e: RuntimeException) {
            // Both branches report dataSaved = false, and only this branch fills details with the
            // exception text.
            Outcome.failure(
                AppError(
                    what = whatFallback,
                    why = e.message ?: "Unbekannter Fehler.",
                    action = "Eingaben prüfen und erneut versuchen. " +
                        "Es wurde nichts gebucht.",
                    dataSaved = false,
                    details = e.toString(),
                ),
            )
        }
}
