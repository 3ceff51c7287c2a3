/*
 * Loads one incoming invoice, or an empty form when no id is given, from the session database and
 * the repository, and publishes it as a single formatted UI state through a StateFlow. Each user
 * action reads the invoice id from the current state, so load must have run with an id first;
 * without one, those actions return at once. Posting, paying and changing the account go through
 * the repository and then call load(id) again, so the screen always shows what was stored rather
 * than a local edit. Outcomes and input errors reach the UI through the toast field, which
 * dismissToast clears. createManual turns a gross amount into a one-line request and reports the
 * new id through a callback instead of through the state.
 */
package de.jalletix.app.screens.purchases

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.core.error.Outcome
import de.jalletix.core.format.GermanFormat
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.core.money.Quantity
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate
import de.jalletix.data.Incoming_invoice
import de.jalletix.data.Incoming_invoice_line
import de.jalletix.domain.documents.DocumentArchiveService
import de.jalletix.domain.purchases.ExpenseAccountRules
import de.jalletix.domain.purchases.IncomingInvoiceRepository
import de.jalletix.domain.purchases.ManualIncomingInvoiceRequest
import de.jalletix.domain.purchases.ManualLineRequest
import de.jalletix.domain.purchases.ValidationReportJson
import de.jalletix.domain.session.CompanySession
import de.jalletix.einvoice.Severity
import de.jalletix.einvoice.ValidationReport
import de.jalletix.model.invoice.VatCategoryCode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock

class IncomingInvoiceDetailViewModel(
    private val session: CompanySession,
    private val repository: IncomingInvoiceRepository,
    private val archive: DocumentArchiveService,
) : ViewModel() {

    /**
     * Every change replaces the whole value, either with a fresh state from load or with a copy,
     * so fields not named in a copy keep their previous values.
     */
    private val _state = MutableStateFlow(IncomingInvoiceDetailUiState())
    val state: StateFlow<IncomingInvoiceDetailUiState> = _state.asStateFlow()

    /**
     * Runs synchronously on the caller's thread. The account and supplier lists are read before
     * the id check, so they are filled in both the new and the existing case.
     */
    fun load(id: String?) {
        val db = session.requireDb()
        val accounts = ExpenseAccountRules.selectable(db, session.requireCompanyId(), db.accountingQueries.selectAccountsByCompany(session.requireCompanyId()).executeAsList())
        val suppliers = db.contactsQueries.selectSuppliersByCompany(session.requireCompanyId()).executeAsList()
        val company = session.requireOpen().company
        val buyer = BuyerCompanyInfo(company.name, company.city)
        if (id == null) {  // Neuerfassung: leeres Formular
            _state.value = IncomingInvoiceDetailUiState(loading = false, isNew = true, suppliers = suppliers, payableAccounts = accounts, buyer = buyer)
            return
        }
        // An unknown id returns without touching the state, so a first call leaves the default
        // state, whose loading flag is true.
        val invoice = repository.byId(id) ?: return
        val lines = repository.linesFor(id)
        val supplier = invoice.supplier_id?.let { db.contactsQueries.selectSupplierById(it).executeAsOneOrNull() }
        val address = supplier?.address_id?.let { db.contactsQueries.selectAddressById(it).executeAsOneOrNull() }
        val account = invoice.category_account_id?.let { db.accountingQueries.selectAccountById(it).executeAsOneOrNull() }
        // A report that fails to decode becomes null, which buildChecks shows as the single
        // no-structured-data info row, the same as a missing report.
        val report = invoice.validation_report_json?.let { runCatching { ValidationReportJson.decode(it) }.getOrNull() }
        val isEinvoice = invoice.source == "EINVOICE"

        // This is a new state object, so any toast set earlier is cleared here. The contact
        // prefers email over phone, and the rate label comes from the first line that has a rate,
        // with "19 %" when none has one.
        _state.value = IncomingInvoiceDetailUiState(
            loading = false,
            isNew = false,
            id = invoice.id,
            supplierName = supplier?.name ?: "—",
            supplierNumber = supplier?.supplier_number ?: "",
            supplierCity = address?.city.orEmpty(),
            supplierContact = supplier?.email ?: supplier?.phone ?: "",
            supplierVatId = supplier?.vat_id ?: "—",
            invoiceNumber = invoice.invoice_number ?: "—",
            invoiceDate = GermanFormat.date(invoice.invoice_date),
            dueDate = invoice.due_date?.let { GermanFormat.date(it) } ?: "—",
            account = account?.let { "${it.number} ${it.name}" } ?: "—",
            accountId = invoice.category_account_id,
            vatRateLabel = lines.firstOrNull { it.vat_rate != null }?.vat_rate
                ?.let { GermanFormat.percent(it.percent) } ?: "19 %",
            notes = invoice.notes.orEmpty(),
            net = GermanFormat.money(invoice.net),
            vat = GermanFormat.money(invoice.vat),
            gross = GermanFormat.money(invoice.gross),
            lines = lines.map(::toLineRow),
            formatLabel = formatLabel(invoice.source, invoice.einvoice_format),
            isEinvoice = isEinvoice,
            // The invoice is stored already, so it is left out of its own duplicates.
            validationChecks = buildChecks(
                isEinvoice,
                report,
                repository.findDuplicates(invoice.supplier_id, invoice.invoice_number, invoice.gross, invoice.invoice_date)
                    .filter { it.id != invoice.id },
            ),
            paymentStatus = invoice.payment_status,
            documentId = invoice.document_id,
            journalEntryId = invoice.journal_entry_id,
            payableAccounts = accounts,
            suppliers = suppliers,
            buyer = buyer,
        )
    }

    /**
     * A missing quantity shows as "1" and a missing description as "Position". A stored quantity
     * "2.5000" becomes "2,5" through germanQuantity.
     */
    private fun toLineRow(line: Incoming_invoice_line) = IncomingInvoiceLineRow(
        position = line.position,
        description = line.description ?: "Position",
        quantity = line.quantity?.let { germanQuantity(it.toPlainString()) } ?: "1",
        unit = unitLabel(line.unit_code),
        unitPrice = line.unit_price?.let { GermanFormat.decimalAsMoney(it.amount) + " €" } ?: "—",
        vatRate = line.vat_rate?.let { GermanFormat.percent(it.percent) } ?: "—",
        net = GermanFormat.money(line.net),
    )

    /**
     * ZUGFeRD needs the exact format string; any other or missing format on an EINVOICE source is
     * labelled XRechnung, and a null source falls through to PDF.
     */
    private fun formatLabel(source: String?, einvoiceFormat: String?): String = when {
        source == "EINVOICE" && einvoiceFormat == "ZUGFERD_EN16931" -> "ZUGFeRD"
        source == "EINVOICE" -> "XRechnung"
        source == "OCR" -> "Scan"
        else -> "PDF"
    }

    /**
     * Only ERROR issues count here, so warnings never produce a row. Without an e-invoice or a
     * report, a single info row is shown. With no errors, the success row is shown, then the first
     * duplicate as a warning, or the no-duplicate row.
     */
    private fun buildChecks(isEinvoice: Boolean, report: ValidationReport?, duplicates: List<Incoming_invoice>): List<ValidationCheckRow> {
        // Applies to every source other than EINVOICE, as well as to an e-invoice whose report is
        // missing or could not be decoded.
        if (!isEinvoice || report == null) return listOf(
            ValidationCheckRow("info", 0xFF6A6A66L, PurchasesStrings.checkNoStructuredData, PurchasesStrings.checkNoStructuredDataSub),
        )
        val errors = report.issues.filter { it.severity == Severity.ERROR }
        // Duplicates are reported only on this branch, so an invoice that has errors shows only
        // error rows and no duplicate check. This branch always returns exactly two rows.
        if (errors.isEmpty()) return listOf(
            ValidationCheckRow("check_circle", 0xFF23804EL, PurchasesStrings.checkValidationPassed, PurchasesStrings.checkValidationPassedSub),
            duplicates.firstOrNull()?.let {
                ValidationCheckRow(
                    "warning", 0xFFB87D0AL, PurchasesStrings.checkDuplicate,
                    PurchasesStrings.checkDuplicateSub(it.invoice_number ?: "—", GermanFormat.date(it.invoice_date)),
                )
            }
                ?: ValidationCheckRow("check_circle", 0xFF23804EL, PurchasesStrings.checkNoDuplicate, PurchasesStrings.checkNoDuplicateSub),
        )
        // Gives one row per error, with the problem as the title and the correction as the
        // subtitle.
        return errors.map { ValidationCheckRow("error", 0xFFB8352BL, it.problem, it.correction) }
    }

    /**
     * The toast must be set after load, because load replaces the state with a new object whose
     * toast is null. Setting it earlier would lose it.
     */
    fun postToAccounting(profile: String) {
        val id = state.value.id ?: return
        viewModelScope.launch {
            when (val r = repository.postToAccounting(id, profile, Clock.System.now())) {
                is Outcome.Success -> { load(id); _state.value = _state.value.copy(toast = PurchasesStrings.bookedToast) }
                is Outcome.Failure -> _state.value = _state.value.copy(toast = "${r.error.what} ${r.error.why}")
            }
        }
    }

    /**
     * Pays the full gross amount as of today. The invoice is read before the coroutine starts, so
     * an id that is missing from the repository does nothing.
     */
    fun recordPayment(profile: String) {
        val id = state.value.id ?: return
        val invoice = repository.byId(id) ?: return
        viewModelScope.launch {
            val now = Clock.System.now()
            // The date uses the device's time zone, so shortly after midnight it can differ from
            // the UTC date.
            val today = now.toLocalDateTime(TimeZone.currentSystemDefault()).date
            when (val r = repository.recordManualPayment(id, invoice.gross, today, null, profile, now)) {
                is Outcome.Success -> { load(id); _state.value = _state.value.copy(toast = PurchasesStrings.paymentRecordedToast) }
                is Outcome.Failure -> _state.value = _state.value.copy(toast = "${r.error.what} ${r.error.why}")
            }
        }
    }

    /**
     * Ignored for a new form and when the state reports the invoice as locked. Unlike posting, it
     * runs synchronously and sets no toast.
     */
    fun updateCategoryAccount(accountId: String) {
        val id = state.value.id ?: return
        if (state.value.isLocked) return
        repository.updateCategoryAccount(id, accountId, Clock.System.now())
        load(id)
    }

    /**
     * Does nothing when the invoice has no document or the archive has no entry for its id.
     */
    fun openOriginal() {
        val documentId = state.value.documentId ?: return
        archive.byId(documentId)?.let { archive.openWithDefaultApp(it) }
    }

    fun dismissToast() { _state.value = _state.value.copy(toast = null) }

    /**
     * Shows the message through the same toast channel as repository failures; it changes nothing
     * else.
     */
    fun reject(message: String) { _state.value = _state.value.copy(toast = message) }

    /**
     * Neue Eingangsrechnung manuell erfassen: eine
     * Position netto aus Brutto und Satz, keine OCR. [vatRatePercent] z. B. 19 oder 7.
     * Liefert die neue Rechnungs-ID über [onCreated].
     */
    fun createManual(
        supplierId: String?,
        invoiceNumber: String,
        invoiceDate: LocalDate,
        dueDate: LocalDate?,
        categoryAccountId: String?,
        grossText: String,
        vatRatePercent: Int,
        onCreated: (String) -> Unit,
    ) {
        viewModelScope.launch {
            // A text that cannot be parsed and an amount of zero or less both end here: a toast is
            // shown, the repository is not called and onCreated is not invoked.
            val gross = runCatching { Money.of(Decimal.parseGerman(grossText)) }.getOrNull()
            if (gross == null || !gross.isPositive) {
                reject("Bitte einen gültigen Bruttobetrag größer als 0 eingeben, z. B. 119,00.")
                return@launch
            }
            val vatRate = VatRate.ofInt(vatRatePercent)
            // Net is gross / (1 + factor) at six decimals. If factor() is 0.19 for 19, then
            // "119,00" gives 119 / 1.19 = 100.000000.
            val net = Money.of(gross.amount.divide(Decimal.ONE.plus(vatRate.factor()), scale = 6))
            // A blank number is stored as null, not as an empty string.
            val number = invoiceNumber.ifBlank { null }
            // The single line has quantity one and unit price equal to net, so its net equals the
            // computed net. Its C62 unit shows as "Stk." through unitLabel, and the line uses the
            // same account as the invoice.
            val request = ManualIncomingInvoiceRequest(
                supplierId = supplierId,
                invoiceNumber = number,
                invoiceDate = invoiceDate,
                dueDate = dueDate,
                categoryAccountId = categoryAccountId,
                notes = null,
                lines = listOf(
                    ManualLineRequest(
                        description = "Position aus Beleg übernehmen",
                        quantity = Quantity.of(Decimal.ONE),
                        unitCode = "C62",
                        unitPrice = UnitPrice.of(net.amount),
                        vatCategory = VatCategoryCode.STANDARD,
                        vatRate = vatRate,
                        accountId = categoryAccountId,
                    ),
                ),
            )
            // This writes nothing to the state; a thrown exception skips onCreated.
            val invoice = repository.createManual(request, Clock.System.now())
            onCreated(invoice.id)
        }
    }
}


// German display form of a stored dot-decimal quantity.
// Trailing zeros beyond a whole number are dropped ("1.0000" -> "1"); any
// decimals keep their value and switch to a German comma ("0.0500" -> "0,05").
private fun germanQuantity(plain: String): String {
    // Trimming happens only when there is a dot, so "100" stays "100". "0.0500" loses its zeros to
    // "0.05", and "3.000" becomes "3." and then "3".
    val core = if (plain.contains('.')) plain.trimEnd('0').trimEnd('.') else plain
    // ".000" trims down to an empty string, which is shown as "0".
    return core.replace('.', ',').ifEmpty { "0" }
}

// Unit codes -> German labels so "H87" reads "Stk." instead of showing the raw
// code. An unknown code passes through unchanged; a missing one renders as the
// generic "Stk.".
private fun unitLabel(code: String?): String = when (code?.uppercase()) {
    // Matching is case-insensitive, so "kgm" gives "kg". An unknown code is returned in its
    // original case. The !! cannot fail, because null matched this first branch.
    null, "", "EA", "C62", "H87" -> "Stk."
    "KGM" -> "kg"
    "LTR" -> "l"
    "MTR" -> "m"
    "MTK" -> "m\u00b2"
    "HUR" -> "Std."
    "DAY" -> "Tag"
    "MON" -> "Monat"
    "LS" -> "pauschal"
    else -> code!!
}
