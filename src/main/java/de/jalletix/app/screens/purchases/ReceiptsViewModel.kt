/*
 * Backs the incoming-receipts screen. It loads a page of receipts into list rows, builds a detail
 * state for one selected receipt, and writes edits (payment, account, VAT rate, deferral, booking)
 * back through the receipts repository. All UI state lives in one MutableStateFlow that is
 * replaced by copies. refresh ends by calling select, and most edits end with select or refresh,
 * so the detail is rebuilt from stored data after each write. The in-memory vatPicked set records
 * receipts whose VAT rate was confirmed in this ViewModel's lifetime and controls whether the VAT
 * picker and its percent are shown.
 */
package de.jalletix.app.screens.purchases

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import de.jalletix.app.screens.documents.pickFiles
import de.jalletix.app.util.AppDispatchers
import de.jalletix.core.format.GermanFormat
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.core.money.VatRate
import de.jalletix.data.Ocr_result
import de.jalletix.data.Receipt
import de.jalletix.domain.documents.DocumentArchiveService
import de.jalletix.domain.documents.DocumentSource
import de.jalletix.domain.documents.OcrField
import de.jalletix.domain.logging.Log
import de.jalletix.domain.purchases.ExpenseAccountRules
import de.jalletix.domain.purchases.ExpenseRepository
import de.jalletix.domain.purchases.IncomingInvoiceRepository
import de.jalletix.domain.purchases.PaymentMethod
import de.jalletix.domain.purchases.QuickExpenseRequest
import de.jalletix.domain.purchases.ReceiptPayment
import de.jalletix.domain.purchases.ReceiptsRepository
import de.jalletix.domain.purchases.SupplierMatcher
import de.jalletix.domain.session.CompanySession
import de.jalletix.ui.components.RdTone

import kotlin.time.Clock

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

/**
 * ViewModel für Eingangsbelege: Import, Prüf-Arbeitsbereich mit
 * Feldkonfidenzen/Konto/Zahlung.
 */
class ReceiptsViewModel(
    private val session: CompanySession,
    private val repository: ReceiptsRepository,
    private val expenseRepository: ExpenseRepository,
    private val archive: DocumentArchiveService,
    private val supplierMatcher: SupplierMatcher,
    private val incomingInvoiceRepository: IncomingInvoiceRepository,
) : ViewModel() {
    /**
     * Every change copies the current value, so fields a copy does not name keep their old value;
     * a toast, for example, stays until dismissToast clears it.
     */
    private val _state = MutableStateFlow(ReceiptsUiState())
    val state: StateFlow<ReceiptsUiState> = _state.asStateFlow()

    /** Belege, deren USt-Satz in dieser Sitzung bestätigt wurde. */
    private val vatPicked = mutableSetOf<String>()

    /**
     * Loads the list as soon as the ViewModel is created, so the screen starts filled without an
     * explicit call.
     */
    init {
        refresh()
    }

    /**
     * With no selectId the first row is selected; with an empty list nothing is selected and any
     * previous detail stays in state.
     */
    fun refresh(selectId: String? = null) {
        viewModelScope.launch(AppDispatchers.io) {
            // Failures from the session (no database or company) or from the queries are logged,
            // and loading is cleared while the old rows are kept.
            runCatching {
                val db = session.requireDb()
                val cid = session.requireCompanyId()
                val accounts = db.accountingQueries.selectAccountsByCompany(cid).executeAsList()
                // Offset 0 and limit PAGE, so at most 300 receipts are listed; a missing vat_guess
                // is passed as vatUnpicked and drives the "VAT check" status.
                val rows =
                    db.purchasesQueries
                        .selectReceiptsPage(cid, PAGE.toLong(), 0)
                        .executeAsList()
                        .map { r -> toRow(r.id, r.status, r.merchant_guess, r.date_guess, r.gross_guess, r.file_name, r.document_sha256, r.vat_guess == null) }
                // expenseAccounts is narrowed from the company's full account list by
                // ExpenseAccountRules.selectable.
                _state.value = _state.value.copy(loading = false, rows = rows, expenseAccounts = ExpenseAccountRules.selectable(db, cid, accounts))
                // Nur Auswählen, wenn es ein Ziel (gerade importiert) oder einen ersten Beleg gibt.
                (selectId ?: rows.firstOrNull()?.id)?.let { select(it) }
            }.onFailure {
                Log.error("Purchases", "Belege laden fehlgeschlagen", it)
                _state.value = _state.value.copy(loading = false)
            }
        }
    }

    /**
     * pickFiles opens the file dialog; an empty result means nothing was chosen, and nothing is
     * imported.
     */
    fun importFiles() {
        val picked = pickFiles(PurchasesStrings.fileDialogTitle)
        if (picked.isEmpty()) return
        importPicked(picked.map { Triple(it.name, it.bytes, it.mimeType) })
    }

    /** Importiert bereits eingelesene Dateien und wählt anschließend den
     *  zuletzt importierten Beleg. */
    fun importPicked(files: List<Triple<String, ByteArray, String>>) {
        if (files.isEmpty()) return
        // The coroutine starts on the ViewModel scope and moves only the imports to IO; files are
        // imported one after another in list order.
        viewModelScope.launch {
            val last =
                withContext(Dispatchers.IO) {
                    files
                        .map { (name, bytes, mime) ->
                            repository.importFile(
                                fileName = name,
                                bytes = bytes,
                                mimeType = mime,
                                source = DocumentSource.FILE_PICKER,
                                now = Clock.System.now(),
                                defaultAccountResolver = ::resolveDefaultAccount,
                            )
                        }.lastOrNull()
                }
            // The last imported receipt becomes the selection; if the last import yields null,
            // refresh falls back to the first row.
            refresh(selectId = last?.id)
        }
    }

    /** Konto-Vorbelegung für einen frischen Import: das Standard-Aufwandskonto
     *  des gefundenen Lieferanten. Kein Match → null. */
    private fun resolveDefaultAccount(supplierGuess: String?): String? {
        // A blank or missing supplier name skips matching and returns null.
        if (supplierGuess.isNullOrBlank()) return null
        // Matching uses the name alone; the first component of the match is the supplier id.
        val supplierId = supplierMatcher.findMatch(supplierGuess, null, null)?.first ?: return null
        // A missing supplier row or an empty default account both give null, so the import gets no
        // preset account.
        return session.requireDb().contactsQueries.selectSupplierById(supplierId).executeAsOneOrNull()?.default_expense_account_id
    }

    /** document_id zu einer Belegzeile (für den Bildbetrachter). */
    fun documentIdFor(receiptId: String): String? = repository.byId(receiptId)?.document_id

    /**
     * Emits only when the flag actually changes, so repeated hover events during a drag do not
     * publish new states.
     */
    fun setDragHover(hover: Boolean) {
        if (_state.value.dragHover != hover) _state.value = _state.value.copy(dragHover = hover)
    }

    /**
     * An unknown id returns early and leaves the previous selection in place. Everything below
     * runs synchronously on the calling thread, which is the IO dispatcher when reached from
     * refresh.
     */
    fun select(id: String) {
        val receipt = repository.byId(id) ?: return
        val document = archive.byId(receipt.document_id)
        val fields = repository.fieldsFor(receipt).associateBy { it.field_name }
        val db = session.requireDb()
        val account = receipt.suggested_account_id?.let { db.accountingQueries.selectAccountById(it).executeAsOneOrNull() }
        // The booked-account label is set only for GEBUCHT receipts, while accountLabel below is
        // always filled.
        val bookedAccountLabel =
            if (receipt.status == "GEBUCHT") {
                account?.let { "${it.number} ${it.name}" }
            } else {
                null
            }
        // Ob die erkannte USt eine Pflichtprüfung braucht.
        val vatReview = repository.vatNeedsReview(receipt)
        // Satz in Prozent aus Brutto/USt (bzw. Netto) des Belegs.
        val vatRate =
            receipt.vat_guess?.let { vat ->
                receipt.gross_guess?.let { gross -> ratePercent(gross, vat, receipt.net_guess) }
            }
        // The hash shows the first and last four characters of the document's sha256. The VAT
        // picker stays hidden for booked receipts and shows a percent only for receipts in
        // vatPicked. The computed rate needs both a gross and a VAT guess: gross 119 with VAT 19
        // and no net gives net 100 and 19 percent.
        _state.value =
            _state.value.copy(
                selected =
                    ReceiptDetailUiState(
                        id = receipt.id,
                        fileName = document?.original_filename ?: "—",
                        hash = "${document?.sha256?.take(4) ?: "----"}…${document?.sha256?.takeLast(4) ?: "----"}",
                        fields =
                            listOf(
                                selectField(fields, OcrField.SUPPLIER, PurchasesStrings.fieldSupplier),
                                selectField(fields, OcrField.DATE, PurchasesStrings.fieldDate),
                                selectField(fields, OcrField.GROSS, PurchasesStrings.fieldGross),
                                selectField(fields, OcrField.VAT, PurchasesStrings.fieldVat),
                                selectField(fields, OcrField.INVOICE_NUMBER, PurchasesStrings.fieldInvoiceNumber),
                            ),
                        needsReview = receipt.needs_review,
                        accountId = receipt.suggested_account_id,
                        accountLabel = account?.let { "${it.number} ${it.name}" } ?: "Konto wählen",
                        paymentInfo = paymentLabel(receipt),
                        payment = ReceiptPayment.fromInfo(receipt.payment_info),
                        vatNeedsReview = vatReview && receipt.status != "GEBUCHT",
                        // Der Gurt erscheint NIE für verbuchte Belege.
                        vatPickerVisible =
                            receipt.status != "GEBUCHT" &&
                                (vatReview || receipt.id in vatPicked),
                        vatPercent = vatRate?.takeIf { receipt.id in vatPicked },
                        status = receipt.status,
                        bookedAccountLabel = bookedAccountLabel,
                        previewImage = document?.let { archive.thumbnailFor(it) }?.readBytes(),
                        previewIsPdf = document?.mime_type == "application/pdf",
                        sourceLabel = document?.let { sourceLabel(it.source) } ?: "Scan",
                        documentDateLabel =
                            receipt.date_guess?.let { GermanFormat.date(it) }
                                ?: document?.document_date?.let { GermanFormat.date(it) }
                                ?: "—",
                    ),
            )
    }

    /** Zahlungs-Label: vor der Buchung aus dem Zahlungsfeld, danach aus
     *  Eingangsrechnung, Zahlungsfeld oder Ausgabe. */
    private fun paymentLabel(receipt: Receipt): String {
        // Before booking, the label comes only from the parsed payment_info.
        if (receipt.status != "GEBUCHT") {
            return ReceiptPayment.fromInfo(receipt.payment_info).label
        }
        // After booking, precedence is: linked incoming invoice, then the raw payment_info text,
        // then the expense's payment method, then the bank label.
        val db = session.requireDb()
        receipt.resulting_incoming_invoice_id
            ?.let { db.purchasesQueries.selectIncomingInvoiceById(it).executeAsOneOrNull() }
            ?.let { invoice ->
                return if (invoice.payment_status == "PAID") {
                    // Only PAID counts as paid; any other invoice status shows the open label.
                    PurchasesStrings.paymentPaid
                } else {
                    ReceiptPayment.OPEN.label
                }
            }
        // Returns the stored text as it is, without parsing it through ReceiptPayment.
        receipt.payment_info?.let { return it }
        val expensePayment =
            receipt.resulting_expense_id
                ?.let { db.purchasesQueries.selectExpenseById(it).executeAsOneOrNull() }
                ?.payment_method
        // A missing expense or an unknown method falls back to the bank label.
        return when (expensePayment) {
            "BANK" -> PurchasesStrings.paymentMethodBank
            "CASH" -> PurchasesStrings.paymentMethodCash
            "PRIVATE" -> PurchasesStrings.paymentMethodPrivate
            else -> ReceiptPayment.BANK.label
        }
    }

    /** Zahlungsmittel direkt am Beleg ändern.
     *  Nach dem Speichern bleibt der Beleg ausgewählt. */
    fun updatePayment(payment: ReceiptPayment) {
        // With nothing selected this does nothing; select afterwards re-reads the receipt so the
        // detail shows the saved payment.
        val id = _state.value.selected?.id ?: return
        repository.updatePayment(id, payment, Clock.System.now())
        select(id)
    }

    /** USt-Satz in Prozent aus USt und Netto (ohne Netto: Brutto − USt);
     *  bei Netto 0 → 19. */
    private fun ratePercent(
        gross: Money,
        vat: Money,
        net: Money?,
    ): Int {
        // Without a net guess, net is gross minus VAT: gross 107 and VAT 7 give net 100.
        val netAmount = net ?: (gross - vat)
        // A zero net would divide by zero, so 19 is returned instead.
        if (netAmount.isZero) return 19
        // VAT divided by net at scale 2, multiplied by 100 and rounded to a whole number: 7 / 100
        // = 0.07, which gives 7.
        return vat.amount
            .divide(netAmount.amount, 2)
            .times(Decimal.HUNDRED)
            .roundedTo(0)
            .toLong()
            .toInt()
    }

    /** USt-Satz am Beleg bestätigen bzw. ändern; nach dem Speichern bleibt
     *  der Beleg ausgewählt. */
    fun updateVatRate(percent: Int) {
        val id = _state.value.selected?.id ?: return
        // On failure the exception message (or a fixed text) becomes a toast, and the receipt is
        // not added to vatPicked.
        runCatching { repository.assignVatRate(id, VatRate.ofInt(percent), Clock.System.now()) }
            .onFailure { e ->
                _state.value = _state.value.copy(toast = e.message ?: "USt konnte nicht gespeichert werden.")
                return
            }
        // Marking the receipt keeps its picker and percent visible. refresh is used instead of
        // select because the list row's status also depends on the saved VAT.
        vatPicked += id
        refresh(selectId = id)
    }

    /** Konto direkt am Beleg ändern, ohne zu buchen.
     *  Nach dem Speichern bleibt der Beleg ausgewählt. */
    fun updateAccount(accountId: String) {
        // With no selection nothing is saved; select rebuilds the detail with the new account
        // label.
        val id = _state.value.selected?.id ?: return
        repository.updateSuggestedAccount(id, accountId, Clock.System.now())
        select(id)
    }

    /** "Später prüfen": Beleg zurückstellen. */
    fun later() {
        // No select or refresh follows, so the screen keeps the current detail and list until the
        // next reload.
        val id = _state.value.selected?.id ?: return
        repository.markLater(id, Clock.System.now())
    }

    /**
     * The account comes from the on-screen detail, but the amounts, date and payment come from a
     * fresh repository read. The checks run in order: account, then amount, then VAT review.
     */
    fun bookAsExpense() {
        val s = _state.value.selected ?: return
        val receipt = repository.byId(s.id) ?: return
        val accountId = s.accountId
        if (accountId == null) {
            _state.value = _state.value.copy(toast = "Bitte zuerst ein Konto wählen.")
            return
        }
        val gross = receipt.gross_guess
        if (gross == null) {
            _state.value = _state.value.copy(toast = "Kein Betrag erkannt - bitte manuell erfassen.")
            return
        }
        // Harte Sperre: Belege mit offener USt-Prüfung werden nicht gebucht.
        if (repository.vatNeedsReview(receipt)) {
            _state.value = _state.value.copy(toast = PurchasesStrings.vatPickToast)
            return
        }
        // A missing VAT guess counts as zero, so the rate becomes 0: gross 50 gives net 50 and 0 /
        // 50 = 0 percent.
        val vatEuros = receipt.vat_guess ?: Money.zero()
        val vatRatePercent = ratePercent(gross, vatEuros, receipt.net_guess)
        // The preset picks both the path below and the request's payment method; OPEN is sent with
        // the bank method.
        val preset = ReceiptPayment.fromInfo(receipt.payment_info)
        val request =
            QuickExpenseRequest(
                date = receipt.date_guess ?: Clock.System.todayIn(TimeZone.currentSystemDefault()),
                merchant = receipt.merchant_guess,
                description = null,
                gross = gross,
                vatRate = VatRate.ofInt(vatRatePercent),
                // Nur Bar wird Kasse, alles andere Bank.
                paymentMethod = if (preset == ReceiptPayment.CASH) PaymentMethod.CASH else PaymentMethod.BANK,
                paymentAccountId = null,
                documentId = null,
                categoryAccountId = accountId,
            )
        // Runs on the ViewModel scope without switching dispatcher; an error from either
        // confirmation becomes a toast.
        viewModelScope.launch {
            runCatching {
                // An OPEN preset books an open payable through the incoming-invoice repository and
                // supplier matcher; any other preset books an expense.
                if (preset == ReceiptPayment.OPEN) {
                    repository.confirmAsOpenPayable(
                        s.id,
                        request,
                        incomingInvoiceRepository,
                        supplierMatcher,
                        "local",
                        Clock.System.now(),
                    )
                } else {
                    repository.confirmAsExpense(s.id, request, expenseRepository, "local", Clock.System.now())
                }
            }.onSuccess {
                // Reloading with the same id keeps the booked receipt selected, so its new status
                // and booked account show.
                refresh(selectId = s.id)
            }.onFailure { e ->
                _state.value = _state.value.copy(toast = e.message ?: "Buchung fehlgeschlagen")
            }
        }
    }

    /**
     * Clears only the toast and leaves the rest of the state as it is.
     */
    fun dismissToast() {
        _state.value = _state.value.copy(toast = null)
    }

    /** ISO-Daten als TT.MM.JJJJ anzeigen; andere Werte bleiben unverändert. */
    private fun selectDisplay(value: String?): String {
        // A missing OCR value is shown as a dash.
        if (value == null) return "—"
        // Only an exact trimmed YYYY-MM-DD value is rearranged to DD.MM.YYYY; any other value is
        // returned untrimmed.
        val m = Regex("""(\d{4})-(\d{2})-(\d{2})""").matchEntire(value.trim())
        return if (m != null) "${m.groupValues[3]}.${m.groupValues[2]}.${m.groupValues[1]}" else value
    }

    private fun selectField(
        fields: Map<String, Ocr_result>,
        field: OcrField,
        label: String,
    ): ReceiptFieldRow {
        // OCR rows are keyed by the enum name; a missing field shows a dash with confidence 0, and
        // toInt drops any fraction of the confidence.
        val row = fields[field.name]
        return if (row != null) {
            ReceiptFieldRow(label, selectDisplay(row.field_value), row.confidence.toInt())
        } else {
            ReceiptFieldRow(label, "—", 0)
        }
    }

    private fun toRow(
        id: String,
        status: String,
        merchant: String?,
        date: LocalDate?,
        gross: Money?,
        fileName: String?,
        sha256: String?,
        vatUnpicked: Boolean,
    ): ReceiptListRow {
        // GEBUCHT wins over a missing VAT, which in turn wins over PRUEFEN; every other status
        // counts as ready.
        val (label, tone) =
            when {
                status == "GEBUCHT" -> PurchasesStrings.statusBooked to RdTone.Green
                // Fehlende USt geht vor allem anderen außer "gebucht".
                vatUnpicked -> PurchasesStrings.statusVatCheck to RdTone.Amber
                status == "PRUEFEN" -> PurchasesStrings.statusReview to RdTone.Amber
                else -> PurchasesStrings.statusReady to RdTone.Blue
            }
        // Miniatur direkt aus dem Vorschau-Cache.
        val thumb = sha256?.let { archive.thumbnailForSha(it) }?.readBytes()
        // The merchant falls back to the file name and then to a dash; the thumbnail comes from
        // the preview cache by hash.
        return ReceiptListRow(
            id = id,
            merchant = merchant ?: fileName ?: "—",
            date = date?.let { GermanFormat.date(it) } ?: "—",
            fileName = fileName ?: "—",
            amount = gross?.let { GermanFormat.money(it) } ?: "—",
            statusLabel = label,
            statusTone = tone,
            thumbnail = thumb,
        )
    }

    /**
     * GENERATED and SCAN share the Scan label, and any other source shows as Import.
     */
    private fun sourceLabel(source: String): String =
        when (source) {
            "DRAG_DROP" -> "Drag & Drop"
            "GENERATED", "SCAN" -> "Scan"
            "FOLDER_IMPORT" -> "Ordner-Import"
            else -> "Import"
        }

    /**
     * PAGE limits refresh to the first 300 receipts and is passed as the query's row limit.
     */
    private companion object {
        /** Obergrenze der Belegliste. */
        const val PAGE = 300
    }
}
