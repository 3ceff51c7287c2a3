/*
 * Drives the sales document editor: it loads or creates a document, maps it into one immutable
 * SalesEditorUiState published through a StateFlow, and turns each edit into a recalculation by
 * the draft use case whose result applyDocument maps back into that state. Line edits live first
 * as text in the state and reach storage through persistLinesNow, either at once or after an 800
 * ms debounce, while header edits go through editHeader; both recalculate under saveMutex. Each
 * applied document triggers a thumbnail render and a fresh set of e-invoice check rows in
 * cancellable background jobs. Finalizing, export, conversions, corrections, dunning and payments
 * delegate to use cases and report failures through the message field, and panelActionRunning
 * keeps panel actions from overlapping.
 */
package de.jalletix.app.screens.sales

import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.app.about.AppDialogs
import de.jalletix.app.util.AppDispatchers
import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.IdGenerator
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.core.money.Quantity
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate
import de.jalletix.domain.catalog.CatalogItem
import de.jalletix.domain.catalog.CatalogItemRepository
import de.jalletix.domain.company.CompanySettingsRepository
import de.jalletix.domain.contacts.ContactKind
import de.jalletix.domain.contacts.Customer
import de.jalletix.domain.contacts.CustomerRepository
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.numbering.NumberSequenceService
import de.jalletix.domain.sales.DraftSalesDocumentUseCase
import de.jalletix.domain.sales.DunningUseCase
import de.jalletix.domain.sales.FinalizeSalesDocumentUseCase
import de.jalletix.domain.sales.ManualPaymentUseCase
import de.jalletix.domain.sales.SalesBookingPreview
import de.jalletix.domain.sales.SalesConversionUseCase
import de.jalletix.domain.sales.SalesCorrectionUseCase
import de.jalletix.domain.sales.SalesDocStatus
import de.jalletix.domain.sales.SalesDocument
import de.jalletix.domain.sales.SalesExportFormat
import de.jalletix.domain.sales.SalesExportUseCase
import de.jalletix.domain.sales.SalesLine
import de.jalletix.domain.sales.SalesLineInput
import de.jalletix.domain.sales.SalesLineType
import de.jalletix.domain.sales.SalesRenderService
import de.jalletix.domain.sales.SalesRepository
import de.jalletix.domain.sales.needsDueDate
import de.jalletix.domain.session.CompanySession
import de.jalletix.einvoice.Severity
import de.jalletix.model.invoice.InvoiceDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDate
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import de.jalletix.core.error.AppError

/**
 * Belegeditor: Positionszeilen liegen sofort im UI-State, Änderungen werden
 * (teils verzögert) gespeichert und `DraftSalesDocumentUseCase.recalculate`
 * rechnet die Summen neu.
 *
 * Finalisieren: LICENSE_REQUIRED → Lizenzdialog; andere Fehler → Inline-`message`.
 */
class SalesEditorViewModel(
    private val session: CompanySession,
    private val draftUseCase: DraftSalesDocumentUseCase,
    private val finalizeUseCase: FinalizeSalesDocumentUseCase,
    private val conversionUseCase: SalesConversionUseCase,
    private val correctionUseCase: SalesCorrectionUseCase,
    private val exportUseCase: SalesExportUseCase,
    private val paymentUseCase: ManualPaymentUseCase,
    private val dunningUseCase: DunningUseCase,
    private val renderService: SalesRenderService,
    private val appDialogs: AppDialogs? = null,
) : ViewModel() {

    /**
     * Every change replaces the whole state value through copy(), so any field not named in a
     * given copy carries over from the previous value.
     */
    private val _state = MutableStateFlow(SalesEditorUiState())
    val state: StateFlow<SalesEditorUiState> = _state.asStateFlow()

    /** Zuletzt angeforderte (Typ, Id)-Kombination für `isLoadedFor`. */
    private var requested: Pair<NumberSequenceDocType, String?>? = null

    /** Id des tatsächlich geladenen/angelegten Belegs — verhindert, dass ein
     * erneutes `load` weitere Entwürfe anlegt. */
    private var resolvedId: String? = null
    /**
     * The pending debounced line save. load and persistLinesNow cancel it, and flushPendingSync
     * uses whether it is still active to decide whether unsaved line edits exist.
     */
    private var autosaveJob: Job? = null
    /**
     * The pending debounced check computation. It is cancelled when a new document is loaded and
     * when applyDocument computes the checks immediately.
     */
    private var validationJob: Job? = null
    /**
     * The latest thumbnail render. Each scheduleThumbnail call cancels the previous one, so only
     * the newest document's render can finish and be applied.
     */
    private var thumbnailJob: Job? = null
    /**
     * Serializes the recalculations started by editHeader, setCustomer and persistLinesNow, so two
     * of them never write the same draft at the same time.
     */
    private val saveMutex = Mutex()
    /**
     * Registered when the view model is built and unregistered in onCleared. It runs before the
     * session closes its database: a save still waiting in the debounce is written synchronously,
     * then every child coroutine of viewModelScope is cancelled so none of them touches the closed
     * database.
     */
    private val closeListener: AutoCloseable = session.addBeforeCloseListener {
        flushPendingSync()
        // Laufende Jobs abbrechen, bevor die DB schließt.
        viewModelScope.coroutineContext[Job]?.cancelChildren()
    }

    /** Verhindert parallele Umwandlungs-, Korrektur- und Mahnaktionen. */
    @Volatile
    private var panelActionRunning = false

    /**
     * Lädt einen Beleg oder legt bei `id == null` einen neuen Entwurf an.
     * Ein wiederholtes `load` mit derselben Anfrage oder der bereits geladenen
     * Id ändert den Editor-Zustand nicht.
     */
    fun load(type: NumberSequenceDocType, id: String?, customerId: String? = null) {
        // The request key pairs the type with the id. For a new draft the id is null, so a
        // repeated load(AUFTRAGSBESTAETIGUNG, null) matches here and does not create a second
        // draft.
        val request = type to id
        if (requested == request) return
        requested = request
        // A new load means the screen was reached again. This clears the flag that a successful
        // conversion, correction or dunning action leaves set after it navigates away.
        panelActionRunning = false
        // After a draft is created, the screen may call load again with the draft's real id. That
        // id equals resolvedId, so the editor keeps its state instead of reloading.
        if (id != null && id == resolvedId) return
        autosaveJob?.cancel()
        validationJob?.cancel()
        // The state is reset completely, so the next applyDocument finds no prior lines to merge
        // from the previous document.
        _state.value = SalesEditorUiState(loading = true, docType = type)
        // The lookup or draft creation runs synchronously on the calling thread.
        val document = if (id != null) SalesRepository.findById(session.requireDb(), id)
        else draftUseCase.createDraft(type, customerId)
        if (document == null) {
            // The request is forgotten so that a later load with the same arguments tries again
            // instead of returning early.
            requested = null
            _state.value = _state.value.copy(loading = false)
            return
        }
        resolvedId = document.id
        // validateNow makes the check cards appear without the 400 ms validation debounce.
        applyDocument(document, validateNow = true)
    }

    /** Ob für `(type,id)` bereits ein Load angefordert wurde. */
    fun isLoadedFor(type: NumberSequenceDocType, id: String?): Boolean =
        requested == (type to id) || (id != null && id == resolvedId)

    /** Mappt ein persistiertes Beleg-Modell in den UI-State. */
    private fun applyDocument(doc: SalesDocument, validateNow: Boolean = false) {
        val db = session.requireDb()
        // The customer is null when the document has no customerId or the id is not found. The
        // address and name then fall back to the "Kunde wählen…" placeholder.
        val customer = doc.customerId?.let { CustomerRepository.getById(db, it) }
        val contact = customer?.let {
            // Only the first contact person is used, and only when that person's name is not
            // blank.
            CustomerRepository.contactPersons(db, ContactKind.CUSTOMER, it.id)
                .firstOrNull()?.name?.takeIf(String::isNotBlank)
        }
        // The address block is joined with line breaks: an optional contact line, then the street,
        // then postal code and city, each only when a billing address exists.
        val address = buildList {
            if (customer == null) add("Kunde wählen…")
            else {
                contact?.let { add(salesStrings.zHd(it)) }
                customer.billingAddress?.let {
                    add(it.street)
                    add("${it.postalCode} ${it.city}")
                }
            }
        }.joinToString("\n")
        // A VAT id wins over a tax number. The tax number is used only when the VAT id is null or
        // blank, and the line is empty when there is no customer.
        val tax = if (customer == null) "" else buildString {
            customer.vatId?.takeIf(String::isNotBlank)?.let { append(salesStrings.vatIdLine(SalesFormat.vatId(it))) }
                ?: customer.taxNumber?.takeIf(String::isNotBlank)
                    ?.let { append(salesStrings.taxNumberLine(it)) }
        }
        // The number of days between issue and due date, e.g. issued on the 1st and due on the
        // 15th gives 14. A document without a due date also shows 14.
        val days = doc.dueDate?.let { SalesFormat.daysBetween(doc.issueDate, it) } ?: 14
        // These are the lines currently shown, keyed by id. The merge below uses them so text the
        // user is typing is not replaced by the reformatted stored value. For example, "1,50"
        // typed for a stored quantity of 1.5 stays as typed.
        val priorLines = _state.value.lines.associateBy { it.id }
        val lines = doc.lines.map { line ->
            val fresh = line.toUi()
            // Beträge kommen aus dem neu berechneten Beleg; Name und Beschreibung
            // der bisherigen Zeile bleiben, Menge und Preis nur, wenn sie noch
            // zum gespeicherten Wert passen.
            priorLines[line.id]?.let { prior ->
                fresh.copy(
                    name = prior.name,
                    description = prior.description,
                    quantityText = if (sameQuantity(prior.quantityText, line.quantity))
                        prior.quantityText else fresh.quantityText,
                    unitCode = fresh.unitCode,
                    unitPriceText = if (samePrice(prior.unitPriceText, line.unitPrice))
                        prior.unitPriceText else fresh.unitPriceText,
                )
            } ?: fresh
        }
        // PDF-Vorschau aus dem strukturierten Beleg.
        val preview = runCatching { renderService.render(doc) }.getOrNull()
        // Captured before the copy. Fields not set below, such as `message`,
        // `showFinalizeModal`, `validationChecks` and the thumbnail, carry over unchanged.
        val flow = _state.value
        // Bereits abgerechneter Anteil am Auftragswert.
        val orderBilledFraction =
            if (doc.docType == NumberSequenceDocType.AUFTRAGSBESTAETIGUNG &&
                !doc.grandTotal.isZero
            ) {
                // The share is the billed sum divided by the grand total, e.g. 2500 billed on
                // 10000 gives 0.25. The isZero check above keeps the divisor non-zero, a failed
                // string parse falls back to 0, and the coerceIn below caps overbilling at 1.
                val billed = SalesRepository.billedSumForOrder(db, doc.id)
                (billed.amount.divide(doc.grandTotal.amount, 4)
                    .toPlainString().toDoubleOrNull() ?: 0.0).toFloat()
            } else 0f
        // Zero-rate rows are labelled with their exemption reason, or "USt" when there is none.
        // Other rows are labelled with the formatted rate, and each row is paired with its
        // formatted VAT amount.
        val taxRows = doc.taxSummary.map { row ->
            val label = if (row.vatRate.percent.isZero) row.exemptionReason ?: "USt"
            else salesStrings.vatRowLabel(SalesFormat.percent(row.vatRate))
            label to money(row.vatAmount)
        }
        _state.value = flow.copy(
            loading = false,
            documentId = doc.id,
            docType = doc.docType,
            document = doc,
            customerName = customer?.displayName ?: "Kunde wählen…",
            customerNumber = customer?.customerNumber ?: "—",
            customerAddress = address,
            customerTaxLine = tax,
            lines = lines,
            netText = money(doc.subtotalNet),
            vatRows = taxRows,
            grossText = money(doc.grandTotal),
            servicePeriodText = doc.servicePeriod?.let { SalesFormat.servicePeriod(it.from, it.to) } ?: "",
            paymentDays = days,
            paymentTermsText = salesStrings.paymentTermsWithDate(days, doc.dueDate?.let { date(it) } ?: "—"),
            savedText = salesStrings.autosavedLabel(SalesFormat.time(doc.updatedAt)),
            finalizedText = doc.finalizedAt?.let {
                // Only finalized documents have finalizedAt. The info line combines the
                // finalization time with a shortened form of the document hash, and drafts get an
                // empty string.
                salesStrings.finalizedInfo(
                    SalesFormat.dateTime(it), SalesFormat.hashShort(doc.hash.orEmpty()))
            }.orEmpty(),
            preview = preview,
            correctedNumber = doc.correctsDocumentId?.let {
                // The corrected document's number is looked up here. Any exception, or a missing
                // document, leaves it null.
                runCatching { SalesRepository.findById(session.requireDb(), it)?.number }
                    .getOrNull()
            },
            orderInvoicedFraction = orderBilledFraction.coerceIn(0f, 1f),
            orderInvoices =
                if (doc.docType == NumberSequenceDocType.AUFTRAGSBESTAETIGUNG)
                    SalesRepository.liveInvoicesForOrder(db, doc.id) else emptyList(),
        )
        // Every applied document restarts the thumbnail render, including documents whose totals
        // did not change.
        scheduleThumbnail(doc)
        if (validateNow) {
            // Prüfkarten sofort berechnen, ohne Debounce.
            validationJob?.cancel()
            // The checks are computed synchronously on the current thread, unlike
            // scheduleValidation, which moves them to Default after a delay.
            _state.value = _state.value.copy(checks = computeChecks(doc, preview))
        } else {
            // Edits apply many documents in a row. Debouncing keeps only the last one's
            // validation.
            scheduleValidation(doc, preview)
        }
    }

    /** UI-Eingabe gegen Beleg-Wert — exakt vergleichen, Parse-Fehler zählen als ungleich. */
    private fun sameQuantity(text: String, q: Quantity): Boolean =
        runCatching { Quantity.parseGerman(text).amount == q.amount }.getOrDefault(false)

    /**
     * Same rule as sameQuantity, applied to the unit price text. Text that cannot be parsed counts
     * as different, so the formatted stored price replaces it.
     */
    private fun samePrice(text: String, p: UnitPrice): Boolean =
        runCatching { UnitPrice.parseGerman(text).amount == p.amount }.getOrDefault(false)

    /** The line keeps its UN/ECE unit code (blank means "C62", piece); [unitLabel] shows it. */
    private fun SalesLine.toUi(): SalesEditorLineUi = SalesEditorLineUi(
        id = id,
        position = position,
        name = name,
        description = description.orEmpty(),
        quantityText = SalesFormat.quantity(quantity),
        unitCode = unitCode?.takeIf(String::isNotEmpty) ?: "C62",
        unitPriceText = SalesFormat.unitPriceEdit(unitPrice),
        vatRatePercent = SalesFormat.percentInt(vatRate),
        netText = money(net),
        grossText = money(gross),
        lineType = lineType,
    )

    /**
     * Asks the numbering service for the number the document would receive, based on its type and
     * issue date. Any exception gives null, which callers replace with a pending label or a
     * placeholder.
     */
    private fun previewNumberFor(doc: SalesDocument): String? = runCatching {
        NumberSequenceService.previewNext(
            session.requireDb(), session.requireCompanyId(), doc.docType, doc.issueDate)
    }.getOrNull()

    // --- Kopfdaten (Datum, Leistungsperiode, Zahlungsziel) --------------------

    /**
     * Wendet eine Kopfänderung auf den bearbeitbaren Entwurf an und berechnet
     * ihn mit den aktuellen Positionen neu.
     */
    private fun editHeader(transform: (SalesDocument) -> SalesDocument) {
        // Without a loaded document, header edits are ignored.
        val doc = _state.value.document ?: return
        // Finalized or otherwise non-editable documents silently ignore header changes.
        if (!doc.isEditable) return
        // A pending line save is dropped because the recalculation below already includes the
        // current line inputs.
        autosaveJob?.cancel()
        // The inputs are captured before launching, so the recalculation uses the lines as they
        // were at the moment of the edit.
        val inputs = currentInputs()
        viewModelScope.launch {
            val updated = saveMutex.withLock {
                // Inside the lock, the newest document in the state is used, which may come from a
                // save that just finished. The document captured before launching is only a
                // fallback.
                val current = _state.value.document ?: doc
                withContext(Dispatchers.Default) {
                    draftUseCase.recalculate(transform(current), inputs)
                }
            }
            // The document is applied after the lock is released, back on viewModelScope's
            // dispatcher.
            applyDocument(updated)
        }
    }

    /**
     * Date text that cannot be parsed is ignored.
     */
    fun setIssueDate(text: String) {
        val date = SalesFormat.parseDate(text) ?: return
        // The due date keeps its distance from the issue date. For example, with issue on the 1st
        // and due on the 15th, moving the issue date to the 10th moves the due date to the 24th.
        // Without a due date it stays null.
        editHeader { doc ->
            // Zahlungsziel um denselben Abstand mitverschieben.
            val shift = doc.dueDate?.let { SalesFormat.daysBetween(doc.issueDate, it) }
            doc.copy(
                issueDate = date,
                dueDate = shift?.let { SalesFormat.plusDays(date, it) } ?: doc.dueDate,
            )
        }
    }

    fun setServicePeriod(text: String) {
        // Blank text removes the service period.
        if (text.isBlank()) {
            editHeader { it.copy(servicePeriod = null) }
            return
        }
        // Non-blank text that cannot be parsed leaves the period unchanged.
        val period = SalesFormat.parseServicePeriod(text) ?: return
        editHeader { it.copy(servicePeriod = period) }
    }

    /**
     * The due date is always counted from the current issue date, e.g. 30 days after it. Any
     * previous due date is replaced.
     */
    fun setPaymentDays(days: Int) = editHeader {
        it.copy(dueDate = SalesFormat.plusDays(it.issueDate, days))
    }

    fun setValidUntil(text: String) {
        // Unparseable text is ignored.
        val date = SalesFormat.parseDate(text) ?: return
        editHeader { it.copy(validUntil = date) }
    }

    /**
     * The export format decides which checks computeChecks produces and which exporter
     * exportForDownload uses.
     */
    fun setExportFormat(format: SalesExportFormat) = editHeader { it.copy(exportFormat = format) }

    /**
     * Unlike editHeader, this path does not check isEditable or cancel a pending autosave. The
     * document and inputs are captured before launching.
     */
    fun setCustomer(customerId: String) {
        val doc = _state.value.document ?: return
        val inputs = currentInputs()
        viewModelScope.launch {
            val updated = saveMutex.withLock { withContext(Dispatchers.Default) {
                val db = session.requireDb()
                // The customer's payment terms give the due date, as for a draft created for them.
                val dueDate = CustomerRepository.getRowById(db, customerId)?.takeIf { doc.docType.needsDueDate() }?.let {
                    val companyDays = CompanySettingsRepository.getCompany(db, doc.companyId).default_payment_term_days
                    // The customer row and the company's default payment term are both passed to
                    // the use case, which returns the due date counted from the issue date.
                    draftUseCase.defaultDueDate(doc.issueDate, it, companyDays)
                }
                draftUseCase.recalculate(doc.copy(customerId = customerId, dueDate = dueDate ?: doc.dueDate), inputs)
            } }
            applyDocument(updated)
        }
    }

    /** Kundenliste als Auswahlquelle. */
    fun customers(): List<Customer> =
        CustomerRepository.page(session.requireDb(), session.requireCompanyId(), false, null, 200, 0)

    // --- Positionen (debounced Autosave) --------------------------------------

    fun addLine() {
        // The new line's position is the line count plus one, e.g. 4 when 3 lines exist. It starts
        // with quantity 1, price 0, 19 % VAT and unit C62.
        val lines = _state.value.lines
        // The net and gross texts are placeholders. The recalculated document replaces them once
        // persistLinesNow's result is applied, while the name and description entered here are
        // kept by the merge.
        _state.value = _state.value.copy(
            lines = lines + SalesEditorLineUi(
                id = IdGenerator.newId(),
                position = lines.size + 1,
                name = "Neue Position",
                description = "",
                quantityText = "1",
                unitCode = "C62",
                unitPriceText = "0,00",
                vatRatePercent = 19,
                netText = "0,00 €",
                grossText = "0,00 €",
                lineType = SalesLineType.ITEM,
            ),
        )
        // Neue Positionen sofort speichern, nicht erst nach dem Debounce.
        persistLinesNow()
    }

    /** Direkt aus dem Katalog anhängen. */
    fun addFromCatalog(item: CatalogItem) {
        // The catalog item's SKU goes into the description and its net price into the price text.
        // Unit and VAT rate use the same fixed defaults as addLine.
        val lines = _state.value.lines
        _state.value = _state.value.copy(
            lines = lines + SalesEditorLineUi(
                id = IdGenerator.newId(),
                position = lines.size + 1,
                name = item.name,
                description = item.sku.orEmpty(),
                quantityText = "1",
                unitCode = "C62",
                unitPriceText = SalesFormat.unitPriceEdit(item.netPrice),
                vatRatePercent = 19,
                netText = "0,00 €",
                grossText = "0,00 €",
                lineType = SalesLineType.ITEM,
            ),
        )
        // Saved at once, so the placeholder amounts are replaced by recalculated ones.
        persistLinesNow()
    }

    /** Aktive Katalogeinträge für die Katalog-Auswahl. */
    fun catalogItems(): List<CatalogItem> =
        CatalogItemRepository.page(session.requireDb(), session.requireCompanyId(), true, null, 200, 0)

    /** Positionszeile aktualisieren. Eine MwSt.-Änderung speichert sofort, sonst verzögert. */
    fun updateLine(
        id: String,
        name: String? = null,
        description: String? = null,
        quantityText: String? = null,
        unitPriceText: String? = null,
        vatRatePercent: Int? = null,
    ) {
        // Null arguments keep the line's current value. An unknown id changes no line but still
        // triggers a save.
        val current = _state.value
        val lines = current.lines.map { line ->
            if (line.id != id) line else line.copy(
                name = name ?: line.name,
                description = description ?: line.description,
                quantityText = quantityText ?: line.quantityText,
                unitPriceText = unitPriceText ?: line.unitPriceText,
                vatRatePercent = vatRatePercent ?: line.vatRatePercent,
                unitCode = line.unitCode,
            )
        }
        _state.value = _state.value.copy(lines = lines)
        // A VAT change is saved at once. Text edits wait 800 ms after the last keystroke.
        if (vatRatePercent != null) persistLinesNow()
        else scheduleAutosave()
    }

    /** Eine bearbeitete Positionszeile verlässt den Fokus → sofort sichern. */
    fun commitLineEdits() = persistLinesNow()

    fun saveNow() = persistLinesNow()

    /**
     * The remaining lines are renumbered from 1. For example, removing position 2 of 3 makes the
     * former position 3 become 2.
     */
    fun removeLine(id: String) {
        val lines = _state.value.lines
            .filterNot { it.id == id }
            .mapIndexed { index, line -> line.copy(position = index + 1) }
        _state.value = _state.value.copy(lines = lines)
        persistLinesNow()
    }

    private fun scheduleAutosave() {
        // Each call restarts the timer, so continuous typing saves only 800 ms after the last
        // change.
        autosaveJob?.cancel()
        autosaveJob = viewModelScope.launch {
            delay(800)
            persistLinesNow()
        }
    }

    private fun persistLinesNow() {
        // A pending debounce is dropped because this save includes its changes.
        autosaveJob?.cancel()
        val doc = _state.value.document ?: return
        // Non-editable documents are never recalculated from the line state.
        if (!doc.isEditable) return
        // Ungültige Eingaben werden nicht gespeichert, statt sie still als 0 zu parsen.
        val inputs = if (inputsValid()) currentInputs() else return
        // The workspace is captured before launching and compared again once the lock is held, so
        // a save queued in one workspace is dropped after a workspace switch.
        val workspace = session.currentWorkspaceId()
        viewModelScope.launch {
            val updated = saveMutex.withLock {
                if (session.currentWorkspaceId() != workspace) return@launch
                withContext(Dispatchers.IO) {
                    // This recalculates the document captured before launching, not the newest
                    // state value.
                    draftUseCase.recalculate(doc, inputs)
                }
            }
            applyDocument(updated)
        }
    }

    /** Ausstehenden Autosave vor dem Schließen der Datenbank synchron sichern. */
    private fun flushPendingSync() {
        // The flush acts only when a debounced save was still waiting. Otherwise nothing unsaved
        // exists.
        val pending = autosaveJob?.isActive == true
        autosaveJob?.cancel()
        if (!pending) return
        val doc = _state.value.document ?: return
        if (!doc.isEditable || !inputsValid()) return
        // This runs synchronously on the thread closing the session, while the database is still
        // open. Exceptions are swallowed and the result is not applied to the state.
        runCatching { draftUseCase.recalculate(doc, currentInputs()) }
    }

    override fun onCleared() {
        // Unregisters the before-close listener, so a later session close no longer calls into
        // this view model.
        closeListener.close()
        super.onCleared()
    }

    /** Ob Menge und Preis aller Artikelzeilen parsbar sind (leer gilt als gültig). */
    private fun inputsValid(): Boolean = _state.value.lines.all { line ->
        line.lineType != SalesLineType.ITEM ||
            ((line.quantityText.isBlank() ||
                runCatching { Quantity.parseGerman(line.quantityText) }.isSuccess) &&
                (line.unitPriceText.isBlank() ||
                    runCatching { UnitPrice.parseGerman(line.unitPriceText) }.isSuccess))
    }

    /**
     * A blank description becomes null. Quantity text that is blank or cannot be parsed becomes
     * Quantity.ONE, and such price text becomes UnitPrice.ZERO, so a blank quantity is saved as 1.
     */
    private fun currentInputs(): List<SalesLineInput> = _state.value.lines.map { line ->
        SalesLineInput(
            id = line.id,
            position = line.position,
            description = line.description.ifBlank { null },
            lineType = line.lineType,
            name = line.name,
            quantity = runCatching { Quantity.parseGerman(line.quantityText) }
                .getOrDefault(Quantity.ONE),
            unitCode = line.unitCode,
            unitPrice = runCatching { UnitPrice.parseGerman(line.unitPriceText) }
                .getOrDefault(UnitPrice.ZERO),
            vatRate = VatRate.ofInt(line.vatRatePercent),
        )
    }

    // --- Finalisieren ---------------------------------------------------------

    /** Öffnet den Finalisieren-Dialog mit voraussichtlicher Nummer und Buchungstext. */
    fun requestFinalize() {
        val doc = _state.value.document
        // Falls back to the pending label both when there is no document and when the number
        // preview fails.
        val number = doc?.let { previewNumberFor(it) ?: salesStrings.numberPending }
            ?: salesStrings.numberPending
        // bookingText is null when there is no document or when no booking preview could be built.
        _state.value = _state.value.copy(
            showFinalizeModal = true,
            previewNumber = number,
            bookingText = doc?.let(::bookingText),
        )
    }

    /** Buchungssatz-Vorschau (Forderung an Erlös bzw. umgekehrt bei Gutschrift). */
    private fun bookingText(doc: SalesDocument): String? {
        // Any exception from the preview means no booking line is shown.
        val preview = runCatching {
            SalesBookingPreview.preview(session.requireDb(), session.requireCompanyId(), doc)
        }.getOrNull() ?: return null
        val receivables = preview.receivablesNumber +
            " ${salesStrings.finalizeModalBookingReceivables}"
        // One entry per revenue account, joined with " + ", e.g. two VAT rates give two revenue
        // accounts in one text.
        val revenue = preview.revenue.joinToString(" + ") {
            "${it.accountNumber} ${salesStrings.finalizeModalBookingRevenue(SalesFormat.percent(it.rate))}"
        }
        // Without any revenue entry there is nothing to book, so no text is shown.
        if (revenue.isBlank()) return null
        // For a GUTSCHRIFT the sides are swapped, revenue first and receivables second, unlike
        // every other type.
        return if (doc.docType == NumberSequenceDocType.GUTSCHRIFT) {
            salesStrings.finalizeModalBookingText(revenue, receivables)
        } else {
            salesStrings.finalizeModalBookingText(receivables, revenue)
        }
    }

    fun dismissFinalizeModal() {
        _state.value = _state.value.copy(showFinalizeModal = false)
    }

    /** Finalisiert tatsächlich — nach Bestätigung im Dialog. */
    fun confirmFinalize() {
        // Only a document that was loaded or created has an id. Without one, finalizing does
        // nothing.
        val id = _state.value.documentId ?: return
        _state.value = _state.value.copy(busy = true)
        viewModelScope.launch {
            // The use case runs on Default, and the outcome is handled back on viewModelScope's
            // dispatcher.
            when (val outcome = withContext(Dispatchers.Default) { finalizeUseCase.finalize(id) }) {
                is Outcome.Success -> {
                    // The finalized document is applied with immediate checks before busy is
                    // cleared and the dialog closed.
                    applyDocument(outcome.value, validateNow = true)
                    _state.value = _state.value.copy(busy = false, showFinalizeModal = false)
                }
                is Outcome.Failure -> if (
                    outcome.error.code == "LICENSE_REQUIRED" && appDialogs != null
                ) {
                    // The dialog is closed first. The retry callback calls confirmFinalize again,
                    // which reads documentId anew and sets busy again.
                    _state.value = _state.value.copy(busy = false, showFinalizeModal = false)
                    // Lizenzhinweis als Dialog; danach erneut finalisieren.
                    appDialogs.requireLicense { confirmFinalize() }
                } else {
                    // Any other failure closes the dialog and shows the error's what and why as
                    // the inline message.
                    _state.value = _state.value.copy(
                        busy = false,
                        showFinalizeModal = false,
                        message = "${outcome.error.what} ${outcome.error.why}",
                    )
                }
            }
        }
    }

    // --- PDF-Vorschau & Export -------------------------------------------------

    /** Rendert die PDF-Vorschau im Hintergrund und öffnet sie. */
    fun requestPdfPreview() {
        val doc = _state.value.document ?: return
        viewModelScope.launch {
            // Rendering runs on Default. A failure shows nothing and leaves the state unchanged.
            val bytes = runCatching {
                withContext(Dispatchers.Default) { exportUseCase.renderPdf(doc) }
            }.getOrNull() ?: return@launch
            _state.value = _state.value.copy(
                pdfBytes = bytes, showPdfPreview = true,
            )
        }
    }

    /** Rendert die erste Seite als Miniatur im Hintergrund. */
    private fun scheduleThumbnail(doc: SalesDocument) {
        thumbnailJob?.cancel()
        thumbnailJob = viewModelScope.launch {
            // The first thumbnail renders without delay. Later ones wait 400 ms, and the cancel
            // above drops a render whenever a newer document arrives in the meantime.
            if (_state.value.pdfThumbnail != null) delay(400)
            // The PDF is rendered and its first page rasterized at 110 DPI on the I/O dispatcher,
            // giving an image and a page count. On failure the previous thumbnail stays.
            val result = withContext(AppDispatchers.io) {
                runCatching {
                    val bytes = exportUseCase.renderPdf(doc)
                    // use closes the loaded PDF after rendering, whether rendering succeeds or
                    // throws.
                    Loader.loadPDF(bytes).use { document ->
                        val renderer = PDFRenderer(document)
                        renderer.renderImageWithDPI(0, 110f).toComposeImageBitmap() to
                            document.numberOfPages
                    }
                }.getOrNull()
            } ?: return@launch
            // Nur übernehmen, wenn noch derselbe Beleg angezeigt wird.
            if (_state.value.documentId != doc.id) return@launch
            _state.value = _state.value.copy(
                pdfThumbnail = result.first, pdfPageCount = result.second,
            )
        }
    }

    fun applyPdfPreviewNow() {
        // This renders synchronously on the caller's thread and, unlike requestPdfPreview, does
        // not catch rendering exceptions.
        _state.value.document?.let { applyPdfPreview(it) }
    }

    private fun applyPdfPreview(doc: SalesDocument) {
        val bytes = exportUseCase.renderPdf(doc)
        _state.value = _state.value.copy(
            pdfBytes = bytes, showPdfPreview = true,
        )
    }

    fun dismissPdfPreview() {
        _state.value = _state.value.copy(showPdfPreview = false)
    }

    /** Exportdatei im Exportformat des Belegs erzeugen. */
    fun exportForDownload(): ExportResult? {
        // The file name uses the document number, or the id while no number is assigned. A null
        // result means either no document or a failed export whose reason is in message.
        val doc = _state.value.document ?: return null
        return when (doc.exportFormat) {
            // A plain PDF render, returned directly without an Outcome.
            SalesExportFormat.PDF -> exportUseCase.renderPdf(doc)
                .let { ExportResult(it, "${doc.number ?: doc.id}.pdf") }
            // The XRECHNUNG export yields XML. On failure only the error's what is shown as the
            // message.
            SalesExportFormat.XRECHNUNG -> when (val outcome = exportUseCase.exportXml(doc)) {
                is Outcome.Success -> ExportResult(outcome.value, "${doc.number ?: doc.id}.xml")
                is Outcome.Failure -> {
                    _state.value = _state.value.copy(message = outcome.error.what)
                    null
                }
            }
            // The ZUGFERD export yields a PDF file name as well.
            SalesExportFormat.ZUGFERD -> when (val outcome = exportUseCase.exportZugferd(doc)) {
                is Outcome.Success -> ExportResult(outcome.value, "${doc.number ?: doc.id}.pdf")
                is Outcome.Failure -> {
                    _state.value = _state.value.copy(message = outcome.error.what)
                    null
                }
            }
        }
    }

    /**
     * Prüfkarten: Briefpapier-Befunde gelten immer; bei reinem PDF kommt nur ein
     * Hinweis dazu. Sonst wird die E-Rechnung validiert (mit Vorschau-Nummer bei
     * Entwürfen) und Fehler, Warnungen, Leitweg-Hinweis und Infos aufgelistet,
     * ohne doppelte Titel.
     */
    private fun computeChecks(doc: SalesDocument, preview: InvoiceDocument?): List<EInvoiceCheckRow> {
        // Letterpaper findings of severity ERROR become Error rows and all others Warn rows. An
        // exception yields no paper rows.
        val paperRows = runCatching { exportUseCase.letterpaperIssues(doc) }
            .getOrDefault(emptyList())
            .map {
                EInvoiceCheckRow(
                    if (it.severity == Severity.ERROR) CheckTone.Error else CheckTone.Warn,
                    it.problem, it.correction,
                )
            }
        // A plain PDF is not validated as an e-invoice. Only the paper rows plus one info card are
        // returned.
        if (doc.exportFormat == SalesExportFormat.PDF) {
            return paperRows + EInvoiceCheckRow(
                CheckTone.Info, salesStrings.einvoicePdfTitle, salesStrings.einvoicePdfBody,
            )
        }
        // A draft has no number yet, so the previewed number, or "ENTWURF" when none can be
        // previewed, is put in for validation only. The stored document keeps its null number.
        val toValidate = if (doc.number == null) {
            doc.copy(number = previewNumberFor(doc) ?: "ENTWURF")
        } else doc
        // An exception during validation yields an empty issue list, which the branch below shows
        // as the two OK cards.
        val issues = runCatching { exportUseCase.validate(toValidate).issues }
            .getOrDefault(emptyList())
        val errors = issues.filter { it.severity == Severity.ERROR }
        val rows = mutableListOf<EInvoiceCheckRow>()
        // Without errors there are two OK cards. Otherwise there is one Error card per error, with
        // its problem as title and its correction as body.
        if (errors.isEmpty()) {
            rows += EInvoiceCheckRow(
                CheckTone.Ok,
                salesStrings.einvoiceOkTitle, salesStrings.einvoiceOkBody,
            )
            rows += EInvoiceCheckRow(
                CheckTone.Ok,
                salesStrings.einvoiceSumsTitle, salesStrings.einvoiceSumsBody,
            )
        } else errors.forEach { rows += EInvoiceCheckRow(CheckTone.Error, it.problem, it.correction) }
        // True when there is no preview, no buyer, or both the Leitweg id and the buyer reference
        // are blank.
        val missingReference = preview?.buyer?.let { buyer ->
            buyer.leitwegId.isNullOrBlank() && buyer.buyerReference.isNullOrBlank()
        } ?: true
        val realWarnings = issues.filter { it.severity == Severity.WARNING }
        // A warning counts as a reference warning when its field mentions "reference" or
        // "leitweg", or its problem mentions BT-10. The loop below applies the same test.
        val referenceWarned = realWarnings.any { warning ->
            warning.field.contains("reference", ignoreCase = true) ||
                warning.field.contains("leitweg", ignoreCase = true) ||
                warning.problem.contains("BT-10")
        }
        // The generic Leitweg card is added only when no validator warning already covers the
        // reference.
        if (missingReference && !referenceWarned) {
            rows += EInvoiceCheckRow(
                CheckTone.Warn,
                salesStrings.einvoiceLeitwegTitle,
                salesStrings.einvoiceLeitwegBody,
            )
        }
        // Each reference warning is shown as the generic Leitweg card. Those cards share one
        // title, so distinctBy below keeps only the first.
        realWarnings.forEach { warning ->
            val referenceProblem =
                warning.field.contains("reference", ignoreCase = true) ||
                    warning.field.contains("leitweg", ignoreCase = true) ||
                    warning.problem.contains("BT-10")
            if (referenceProblem) rows += EInvoiceCheckRow(
                CheckTone.Warn,
                salesStrings.einvoiceLeitwegTitle,
                salesStrings.einvoiceLeitwegBody,
            ) else rows += EInvoiceCheckRow(CheckTone.Warn, warning.problem, warning.correction)
        }
        issues.filter { it.severity == Severity.INFO }.forEach {
            rows += EInvoiceCheckRow(CheckTone.Info, it.problem, it.correction)
        }
        // Paper rows come last, so a paper finding whose title matches an earlier row is dropped
        // by distinctBy.
        rows += paperRows
        // The first row per title wins. For example, two reference warnings collapse into one
        // Leitweg card.
        return rows.distinctBy { it.title }
    }

    private fun scheduleValidation(doc: SalesDocument, preview: InvoiceDocument?) {
        validationJob?.cancel()
        validationJob = viewModelScope.launch {
            // Debounce; die Prüfung selbst läuft im Hintergrund.
            delay(400)
            // The checks use the document and preview captured when scheduled. A newer document
            // cancels this job before it writes.
            val checks = withContext(Dispatchers.Default) { computeChecks(doc, preview) }
            _state.value = _state.value.copy(checks = checks)
        }
    }

    fun clearMessage() {
        _state.value = _state.value.copy(message = null)
    }

    // --- Umwandlungen, Korrekturen, Zahlung, Mahnung ---------------------------

    /** Angebot → Auftragsbestätigung. */
    fun convertToOrder(onNavigate: (SalesDocument) -> Unit) =
        runConversion(onNavigate) { conversionUseCase.quoteToOrder(it) }

    /** Auftrag → Rechnungsentwurf. */
    fun convertToInvoice(onNavigate: (SalesDocument) -> Unit) =
        runConversion(onNavigate) { conversionUseCase.toInvoiceDraft(it) }

    /** Auftrag → Lieferschein. */
    fun convertToDeliveryNote(onNavigate: (SalesDocument) -> Unit) =
        runConversion(onNavigate) { conversionUseCase.orderToDeliveryNote(it) }

    /** Auftrag → Schlussrechnung. */
    fun convertToSchlussrechnung(onNavigate: (SalesDocument) -> Unit) =
        runConversion(onNavigate) { conversionUseCase.orderToSchlussrechnung(it) }

    /** Auftrag → Abschlagsrechnung über `percent` Prozent. */
    fun convertToAbschlag(percent: Int, onNavigate: (SalesDocument) -> Unit) =
        runConversion(onNavigate) {
            // The percent is passed as a whole-number Decimal, e.g. 30 for a 30 % down payment.
            conversionUseCase.orderToAbschlag(it, Decimal.fromInt(percent))
        }

    /** Angebot → Abschlagsrechnung über `percent` Prozent. */
    fun quoteToAbschlag(percent: Int, onNavigate: (SalesDocument) -> Unit) =
        runConversion(onNavigate) {
            // Same percent handling as convertToAbschlag, starting from the quote.
            conversionUseCase.quoteToAbschlag(it, Decimal.fromInt(percent))
        }

    private fun runConversion(
        onNavigate: (SalesDocument) -> Unit,
        action: suspend (String) -> Outcome<SalesDocument>,
    ) {
        // Without a document id no conversion starts.
        val id = _state.value.documentId ?: return
        // A second request while one is running is ignored without a message.
        if (panelActionRunning) return
        // The flag is set before launching, so a second tap arriving before the coroutine starts
        // is already rejected.
        panelActionRunning = true
        // Hands over to the suspend overload below, which releases the flag unless it navigated.
        viewModelScope.launch { runConversion(onNavigate, action, id) }
    }

    /** Storno oder Korrektur einer Rechnung. */
    fun createCorrection(
        fullStorno: Boolean, reason: String, onNavigate: (SalesDocument) -> Unit,
    ) {
        // Same guard and flag handling as runConversion. fullStorno and reason are passed on to
        // the correction use case.
        val id = _state.value.documentId ?: return
        if (panelActionRunning) return
        panelActionRunning = true
        viewModelScope.launch { createCorrection(onNavigate, id, reason, fullStorno) }
    }

    /** Legt eine Mahnung zum Beleg an. */
    fun createDunning(onNavigate: (SalesDocument) -> Unit) {
        // Same single-action guard as the conversions.
        val id = _state.value.documentId ?: return
        if (panelActionRunning) return
        panelActionRunning = true
        viewModelScope.launch {
            var navigated = false
            try {
                when (
                    val outcome = withContext(Dispatchers.Default) {
                        // The lowest dunning level is looked up and the draft created on Default.
                        createDunningOutcome(id)
                    }
                ) {
                    // A null outcome means no dunning level exists, which is shown as a message.
                    null -> _state.value = _state.value.copy(message = "Keine Mahnstufe konfiguriert.")
                    is Outcome.Success -> {
                        navigated = true
                        onNavigate(outcome.value) // bleibt gesperrt bis zum Wegnavigieren
                    }
                    is Outcome.Failure -> _state.value =
                        _state.value.copy(message = outcome.error.what)
                }
            } finally {
                // The finally block also runs on cancellation, so the flag is released whenever no
                // navigation started.
                if (!navigated) panelActionRunning = false
            }
        }
    }

    /** Erfasst eine manuelle Zahlung zum Beleg; ein unlesbarer Betrag wird ignoriert. */
    fun recordPayment(amountText: String, paidOn: LocalDate) {
        val id = _state.value.documentId ?: return
        // Amount text that cannot be parsed returns without a message and without booking
        // anything.
        val amount = runCatching { Money.parseGerman(amountText) }.getOrNull() ?: return
        viewModelScope.launch {
            when (
                val outcome = withContext(Dispatchers.Default) {
                    // The payment is booked on Default. On success the updated document is
                    // applied, keeping any lines that are being edited.
                    recordPaymentOutcome(id, amount, paidOn)
                }
            ) {
                is Outcome.Success -> applyDocument(outcome.value)
                is Outcome.Failure -> _state.value = _state.value.copy(message = outcome.error.what)
            }
        }
    }

    /** Nimmt den persistierten Beleg erneut in den UI-State auf. */
    fun reloadDocument() {
        // Reads synchronously on the calling thread. A missing id or document leaves the state
        // unchanged.
        val id = _state.value.documentId ?: return
        val doc = SalesRepository.findById(session.requireDb(), id) ?: return
        applyDocument(doc)
    }

    /** Markiert den Beleg als versendet und lädt ihn neu. */
    fun markSent() {
        val id = _state.value.documentId ?: return
        // Ein Entwurf darf nicht als versendet markiert werden.
        if (_state.value.document?.status == SalesDocStatus.DRAFT) {
            _state.value = _state.value.copy(
                message = "Zuerst finalisieren – ein Entwurf kann nicht " +
                    "als versendet oder geliefert markiert werden.",
            )
            return
        }
        // Marking runs on Default. Its result is captured as a Result, so no exception escapes
        // into the coroutine.
        viewModelScope.launch {
            val marked = withContext(Dispatchers.Default) {
                markSentOk(id)
            }
            // Only failure produces a message. Success is visible through the reloaded status.
            if (marked.isFailure) _state.value = _state.value.copy(
                message = "Der Status konnte nicht geändert werden.",
            )
            // The document is reloaded from storage whatever the outcome, so the status shown
            // matches what was stored.
            SalesRepository.findById(session.requireDb(), id)?.let { applyDocument(it) }
        }
    }

    internal suspend fun createCorrection(
        onNavigate: (SalesDocument) -> Unit,
        id: String,
        reason: String,
        fullStorno: Boolean,
    ) {
        // Stays false unless onNavigate is reached, so the finally block knows whether to release
        // the panel flag.
        var navigated = false
        try {
            // The draft is created on Default; the result is handled in the caller's context.
            val outcome = withContext(Dispatchers.Default) {
                // Creating the draft runs on Default. fullStorno selects a full cancellation
                // instead of a correction.
                correctionUseCase.createCorrectionDraft(id, reason, fullStorno)
            }
            when (outcome) {
                is Outcome.Success -> {
                    navigated = true
                    onNavigate(outcome.value)
                }
                is Outcome.Failure -> _state.value = _state.value.copy(message = outcome.error.what)
            }
        } finally {
            // The running flag is only released when no navigation was started.
            if (!navigated) {
                // A failure or a cancellation releases the flag so the user can try again.
                panelActionRunning = false
            }
        }
    }

    /** Apply the header-edit transform + recalculate against the current working lines. */
    internal suspend fun editHeaderUpdated(
        transform: (SalesDocument) -> SalesDocument,
        doc: SalesDocument,
        inputs: List<SalesLineInput>,
    ): SalesDocument = draftUseCase.recalculate(transform(doc), inputs)

    /** Recalculates the document against the working lines. */
    internal suspend fun persistLinesNowUpdated(
        doc: SalesDocument,
        inputs: List<SalesLineInput>,
    ): SalesDocument = draftUseCase.recalculate(doc, inputs)

    /** Marks the dunning as sent; any failure is captured in the returned Result. */
    internal suspend fun markSentOk(id: String): Result<Unit> = runCatching {
        dunningUseCase.markSent(id)
    }

    /** Book a payment, leaving the remaining options at their defaults. */
    internal suspend fun recordPaymentOutcome(
        id: String,
        amount: Money,
        paidOn: LocalDate,
    ): Outcome<SalesDocument> = paymentUseCase.recordPayment(id, amount, paidOn)

    /** Creates a dunning draft at the lowest configured level. Null when no level is configured. */
    internal suspend fun createDunningOutcome(id: String): Outcome<SalesDocument>? {
        // The level with the lowest number is used, e.g. 1 of levels 1, 2 and 3. Without any level
        // the result is null.
        val level = dunningUseCase.levels().minByOrNull { it.level } ?: return null
        return dunningUseCase.createDunningDraft(id, level)
    }

    /** Finalizes the document with the use case's default options. */
    internal suspend fun confirmFinalizeOutcome(id: String): Outcome<SalesDocument> =
        finalizeUseCase.finalize(id)

    /** Applies the PDF preview for [doc]. */
    internal suspend fun showPdfPreview(doc: SalesDocument) {
        // Although this function is suspend, the rendering inside runs synchronously in the
        // caller's context.
        applyPdfPreview(doc)
    }

    /**
     * Runs a document conversion ([action]) and navigates to the resulting document on
     * success.
     */
    private suspend fun runConversion(
        onNavigate: (SalesDocument) -> Unit,
        action: suspend (String) -> Outcome<SalesDocument>,
        id: String,
    ) {
        var navigated = false
        try {
            val result = runConversionAction(action, id)
            // A thrown exception is turned into a failure outcome. Its message becomes the error's
            // detail, with a generic text when it has none.
            val outcome = result.getOrElse {
                Outcome.failure(
                    AppError("Umwandlung nicht möglich.", it.message ?: "Unbekannter Fehler.", "Erneut versuchen.", true),
                )
            }
            when (outcome) {
                is Outcome.Success -> {
                    navigated = true // the screen is left, so the busy flag is not reset
                    onNavigate(outcome.value)
                }

                is Outcome.Failure -> _state.value = _state.value.copy(message = outcome.error.what)
            }
        } finally {
            // Released on failure, exception or cancellation, but kept after a successful
            // navigation until the next load.
            if (!navigated) panelActionRunning = false
        }
    }

    /** Computes the e-invoice check rows for [doc] and its [preview]. */
    private suspend fun computeRows(
        doc: SalesDocument,
        preview: InvoiceDocument,
    ): List<EInvoiceCheckRow> {
        return computeChecks(doc, preview)
    }

    /**
     * Links [customerId] to [doc], saves the header and recalculates the lines from [inputs].
     */
    private suspend fun updateCustomerDraft(
        doc: SalesDocument,
        customerId: String,
        inputs: List<SalesLineInput>,
    ): SalesDocument {
        val linked = draftUseCase.saveHeader(doc.copy(customerId = customerId))
        return draftUseCase.recalculate(linked, inputs)
    }
}

/**
 * Maps a unit code to the label shown next to the quantity. HUR shows "Std.", C62, null and empty
 * show "Stück", and any other code is shown as it is, e.g. "KGM" stays "KGM".
 */
internal fun unitLabel(unitCode: String?): String = when (unitCode) {
            "HUR" -> "Std."
            "C62", null, "" -> "Stück"
            else -> unitCode!!
        }
