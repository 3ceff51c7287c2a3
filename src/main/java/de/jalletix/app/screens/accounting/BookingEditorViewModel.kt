/*
 * Backs the booking editor screen: it loads a journal entry, or a blank new draft, into one
 * immutable UI state flow and rewrites that state on every edit. Amount and tax-code edits feed a
 * recalculation that keeps a generated VAT companion line next to its base line. Save, finalize
 * and storno hand parsed values to JournalService from coroutines, then reload the entry so the
 * screen shows the stored result. Document drops go through DocumentArchiveService. Each state
 * change copies the current state value, so the methods depend on reading the latest value rather
 * than a stale snapshot.
 */
package de.jalletix.app.screens.accounting

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.core.format.GermanDate
import de.jalletix.core.format.GermanFormat
import de.jalletix.core.ids.IdGenerator
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.data.Account
import de.jalletix.data.Document
import de.jalletix.data.Tax_code
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.domain.accounting.AccountRole
import de.jalletix.domain.accounting.JournalService
import de.jalletix.domain.accounting.PartnerType
import de.jalletix.domain.accounting.UnbalancedEntryException
import de.jalletix.domain.documents.DocumentArchiveService
import de.jalletix.domain.documents.DocumentEntityType
import de.jalletix.domain.documents.DocumentSource
import de.jalletix.domain.session.CompanySession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock

/** View model for the booking workspace: manual drafts, auto VAT companion lines,
 *  finalize, storno and entry documents — all through JournalService/DocumentArchiveService. */
class BookingEditorViewModel(
    private val session: CompanySession,
    private val archive: DocumentArchiveService,
) : ViewModel() {

    /**
     * Single source of truth for the screen; every mutator replaces this value with a modified
     * copy instead of changing it in place.
     */
    private val _state = MutableStateFlow(BookingEditorUiState())
    val state: StateFlow<BookingEditorUiState> = _state.asStateFlow()

    /**
     * Reloads the editor while keeping a pending toast, because loadEntry builds a fresh state
     * object that would otherwise drop it; a toast set by the reload itself wins over the earlier
     * one.
     */
    fun load(entryId: String?) {
        val keepToast = _state.value.toast
        loadEntry(entryId)
        if (keepToast != null && _state.value.toast == null) {
            _state.value = _state.value.copy(toast = keepToast)
        }
    }

    /**
     * Builds the complete UI state for an entry id; a null or unknown id yields a new DRAFT dated
     * today with only the currently valid tax codes.
     */
    @Suppress("LongMethod")
    private fun loadEntry(entryId: String?) {
        val db = session.requireDb()
        val companyId = session.requireCompanyId()
        val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
        // New entries get today for both dates, and a single placeholder row so the history list
        // is never empty.
        if (entryId == null) {
            _state.value = BookingEditorUiState(
                isNew = true,
                status = "DRAFT",
                bookingDate = GermanFormat.date(today),
                documentDate = GermanFormat.date(today),
                accounts = allActiveAccounts(db, companyId),
                taxCodes = effectiveTaxCodes(db, companyId, today),
                auditEntries = listOf(AuditEntryUi("—", accountingStrings.protokollEmpty)),
            )
            return
        }
        // An id that no longer exists falls back to the blank-draft path instead of failing.
        val entry = db.accountingQueries.selectJournalEntryById(entryId).executeAsOneOrNull()
        if (entry == null) { loadEntry(null); return }
        val lines = db.accountingQueries.selectLinesByEntry(entryId).executeAsList()
        val accounts = allActiveAccounts(db, companyId)
        // The document date, not the booking date, decides which tax codes are offered further
        // down, matching setDocumentDate.
        val documentDate = entry.document_date
        // Known operations get localized labels; any other operation code is shown as-is, followed
        // by the acting profile.
        val audit = db.auditQueries.selectAuditEventsByEntity("JOURNAL_ENTRY", entryId)
            .executeAsList().map { event ->
                val label = when (event.operation) {
                    "FINALIZE_BOOKING" -> accountingStrings.protokollFinalized
                    "REVERSE_BOOKING" -> accountingStrings.protokollReversed
                    else -> event.operation
                }
                // The time label is the formatted date plus the first five characters of the local
                // time string, so a time of 14:07:33 shows as 14:07.
                AuditEntryUi(
                    time = GermanFormat.date(event.ts.toLocalDateTime(TimeZone.currentSystemDefault()).date) + " " +
                        event.ts.toLocalDateTime(TimeZone.currentSystemDefault()).time.toString().take(5),
                    text = "$label · ${event.profile}",
                )
            }.ifEmpty {
                // Entries with no audit events but a finalized_at timestamp still show one
                // finalized row; otherwise the empty placeholder is used.
                val finalizedAt = entry.finalized_at
                if (finalizedAt != null) {
                    listOf(
                        AuditEntryUi(
                            GermanFormat.date(finalizedAt.toLocalDateTime(TimeZone.currentSystemDefault()).date) + " " +
                                finalizedAt.toLocalDateTime(TimeZone.currentSystemDefault()).time.toString()
                                    .take(5),
                            accountingStrings.protokollFinalized,
                        ),
                    )
                } else {
                    listOf(AuditEntryUi("—", accountingStrings.protokollEmpty))
                }
            }
        // Looks up an entry that reverses this one, so the screen can show the link to its storno.
        val reversedBy = db.accountingQueries
            .selectJournalEntryByReversesEntryId(entryId).executeAsOneOrNull()
        // Zero amounts become empty fields so each line shows only its active side; stored partner
        // types are mapped back to the enum by name.
        _state.value = BookingEditorUiState(
            isNew = false,
            entryId = entryId,
            status = entry.status,
            reversesEntryId = entry.reverses_entry_id,
            reversedByEntryId = reversedBy?.id,
            bookingDate = GermanFormat.date(entry.booking_date),
            documentDate = GermanFormat.date(documentDate),
            reference = entry.reference.orEmpty(),
            description = entry.description,
            lines = lines.map { line ->
                BookingLineUi(
                    accountId = line.account_id,
                    taxCodeId = line.tax_code_id,
                    debit = if (line.debit.isZero) "" else GermanFormat.decimalAsMoney(line.debit.amount),
                    credit = if (line.credit.isZero) "" else GermanFormat.decimalAsMoney(line.credit.amount),
                    partnerType = line.partner_type?.let { PartnerType.valueOf(it) },
                    partnerId = line.partner_id,
                )
            },
            accounts = accounts,
            taxCodes = effectiveTaxCodes(db, companyId, documentDate),
            documents = archive.documentsForEntity(DocumentEntityType.JOURNAL_ENTRY, entryId),
            auditEntries = audit,
        )
    }

    /**
     * Only active accounts are offered in the pickers and used by templates.
     */
    private fun allActiveAccounts(db: JalleTixDatabase, companyId: String): List<Account> =
        db.accountingQueries.selectAccountsByCompany(companyId).executeAsList()
            .filter { it.active }

    /**
     * A code applies when the date lies inside its validity range, inclusive at both ends; a null
     * valid_to means open-ended.
     */
    private fun effectiveTaxCodes(
        db: JalleTixDatabase,
        companyId: String,
        date: LocalDate,
    ): List<Tax_code> = db.accountingQueries.selectTaxCodesByCompany(companyId).executeAsList()
        .filter { it.valid_from <= date && (it.valid_to == null || it.valid_to!! >= date) }

    // --- editing state -----------------------------------------------------------------

    fun setBookingDate(v: String) { _state.value = _state.value.copy(bookingDate = v) }
    /**
     * The raw text is stored even when it cannot be parsed; the tax-code list is refreshed only
     * for a parseable date and otherwise keeps its previous list.
     */
    fun setDocumentDate(v: String) {
        _state.value = _state.value.copy(documentDate = v)
        val date = parseDate(v) ?: return
        // Tax codes depend on the document date: reselect the codes valid on that day.
        val db = session.requireDb()
        val companyId = session.requireCompanyId()
        _state.value = _state.value.copy(taxCodes = effectiveTaxCodes(db, companyId, date))
    }

    /**
     * Plain field setters; validation of these values happens only when saving.
     */
    fun setReference(v: String) { _state.value = _state.value.copy(reference = v) }
    fun setDescription(v: String) { _state.value = _state.value.copy(description = v) }

    /**
     * Adds an empty line with its own key, the only key later edits and removal refer to.
     */
    fun addLine() {
        _state.value = _state.value.copy(lines = _state.value.lines + BookingLineUi())
    }

    /**
     * Removing a base line also removes its VAT companion. The change is dropped if fewer than two
     * lines would remain; with lines A, B and A's companion, removing A would leave only B, so
     * nothing changes.
     */
    fun removeLine(key: String) {
        val lines = _state.value.lines.filterNot { it.key == key || it.autoTaxFor == key }
        if (lines.size >= 2) _state.value = _state.value.copy(lines = lines)
    }

    /**
     * Changing the account does not trigger a tax recalculation, unlike amount or tax-code edits.
     */
    fun setLineAccount(key: String, accountId: String?) = updateLine(key) { it.copy(accountId = accountId) }

    /**
     * A non-blank debit clears the credit, so a line holds an amount on one side only; the
     * companion line is then recalculated from the new amount.
     */
    fun setLineDebit(key: String, value: String) {
        updateLine(key) { it.copy(debit = value, credit = if (value.isBlank()) it.credit else "") }
        recomputeAutoTax(key)
    }

    /**
     * Mirror of setLineDebit for the credit side.
     */
    fun setLineCredit(key: String, value: String) {
        updateLine(key) { it.copy(credit = value, debit = if (value.isBlank()) it.debit else "") }
        recomputeAutoTax(key)
    }

    /**
     * Picking or clearing a tax code recalculates the companion, adding, updating or removing it.
     */
    fun setLineTaxCode(key: String, taxCodeId: String?) {
        updateLine(key) { it.copy(taxCodeId = taxCodeId) }
        recomputeAutoTax(key)
    }

    /**
     * Applies the transform to the line with the given key only; unknown keys leave the list
     * unchanged.
     */
    private fun updateLine(key: String, transform: (BookingLineUi) -> BookingLineUi) {
        val lines = _state.value.lines.map { if (it.key == key) transform(it) else it }
        _state.value = _state.value.copy(lines = lines)
    }

    /** Keeps the derived VAT companion line for tax-marked lines current.
     *  The user can still adjust companion lines afterwards; recalculation happens whenever
     *  the base line's amount or tax code changes. */
    private fun recomputeAutoTax(baseKey: String) {
        // Each early return below leaves the lines untouched, so an unresolvable tax account or a
        // missing base line produces no companion.
        val db = session.requireDb()
        val companyId = session.requireCompanyId()
        val state = _state.value
        val base = state.lines.firstOrNull { it.key == baseKey } ?: return
        // The tax code is looked up only among the codes valid for the current document date, so a
        // code no longer in that list counts as none.
        val taxCode = base.taxCodeId?.let { id -> state.taxCodes.firstOrNull { it.id == id } }
        // Separate the companion lines belonging to the base; rebuild if tax still applies.
        val baseLines = state.lines.filterNot { it.autoTaxFor == baseKey }
        // Debit takes precedence, and unparseable text gives a null net amount, which removes the
        // companion instead of failing.
        val baseAmountText = if (base.debit.isNotBlank()) base.debit else base.credit
        val net = if (baseAmountText.isBlank()) null
        else runCatching { Money.parseGerman(baseAmountText) }.getOrNull()
        val rate = taxCode?.rate
        val role = taxCode?.account_role
        // Without a tax code, a rate, a non-zero percent, a net amount or an account role, no
        // companion should exist, so any existing one is removed; the state is only rewritten when
        // a line was actually dropped.
        if (taxCode == null || rate == null || rate.percent == Decimal.ZERO || net == null || role == null) {
            if (baseLines.size != state.lines.size) {
                _state.value = state.copy(lines = baseLines)
            }
            return
        }
        // The tax account comes from the code's account role; if the role name does not match an
        // AccountRole value, or no account resolves, the method returns without changing the
        // lines.
        val accountId = runCatching {
            JournalService.resolveAccount(db, companyId, AccountRole.valueOf(role))
        }.getOrNull() ?: return
        // The tax amount is the net amount times the rate factor; if factor() gives 0.19, a net of
        // 100,00 yields 19,00.
        val taxAmount = net.times(rate.factor())
        // The companion sits on the same side as the base amount, so it adds to that side of the
        // entry.
        val onDebitSide = base.debit.isNotBlank()
        val taxText = GermanFormat.decimalAsMoney(taxAmount.amount)
        // Reusing the existing companion's key keeps its identity across recalculations; a new id
        // is made only the first time.
        val companion = BookingLineUi(
            key = state.lines.firstOrNull { it.autoTaxFor == baseKey }?.key ?: IdGenerator.newId(),
            accountId = accountId,
            debit = if (onDebitSide) taxText else "",
            credit = if (onDebitSide) "" else taxText,
            autoTaxFor = baseKey,
        )
        // Inserts the companion directly after its base line; the coerce keeps the index inside
        // the list bounds.
        val newLines = baseLines.toMutableList().apply {
            val baseIndex = indexOfFirst { it.key == baseKey }
            add((baseIndex + 1).coerceAtMost(size), companion)
        }
        _state.value = state.copy(lines = newLines)
    }

    // --- templates -----------------------------------------------------------------------

    fun applyTemplate(key: PostingTemplateKey) {
        // Replaces the description and all lines with the template's, discarding lines and
        // companions entered before.
        val accounts = _state.value.accounts
        val (description, lines) = templateLines(key, accounts)
        _state.value = _state.value.copy(description = description, lines = lines)
    }

    // --- actions ------------------------------------------------------------------------

    private fun parseDate(value: String): LocalDate? = GermanDate.parse(value)

    /**
     * Turns UI lines into service input: lines without an account, or whose amounts are both
     * blank, unparseable or zero, are skipped, and unparseable text counts as zero.
     */
    private fun buildManualLines(): List<JournalService.ManualLine> = _state.value.lines.mapNotNull { line ->
        val accountId = line.accountId ?: return@mapNotNull null
        val debit = line.debit.trim().ifBlank { null }
            ?.let { runCatching { Money.parseGerman(it) }.getOrNull() } ?: Money.zero()
        val credit = line.credit.trim().ifBlank { null }
            ?.let { runCatching { Money.parseGerman(it) }.getOrNull() } ?: Money.zero()
        if (debit.isZero && credit.isZero) return@mapNotNull null
        JournalService.ManualLine(
            accountId = accountId,
            debit = debit,
            credit = credit,
            taxCodeId = line.taxCodeId,
            partnerType = line.partnerType,
            partnerId = line.partnerId,
        )
    }

    /** Saves the current draft (INSERT for new entries, UPDATE for existing drafts). */
    fun saveDraft(onSaved: (String) -> Unit) {
        // Validation runs on one snapshot before any coroutine starts; each failure only sets a
        // toast and returns.
        val state = _state.value
        val booking = parseDate(state.bookingDate) ?: run {
            _state.value = state.copy(toast = "Bitte ein gültiges Datum eingeben (TT.MM.JJJJ)."); return
        }
        val document = parseDate(state.documentDate) ?: run {
            _state.value = state.copy(toast = "Bitte ein gültiges Datum eingeben (TT.MM.JJJJ)."); return
        }
        // Counts only lines that survive buildManualLines, so two rows with one empty amount fail
        // here.
        val lines = buildManualLines()
        if (lines.size < 2) {
            _state.value = state.copy(toast = "Bitte mindestens zwei Zeilen mit Konto und Betrag ausfüllen.")
            return
        }
        // Database access and service calls run in viewModelScope, so they stop if the view model
        // is cleared.
        viewModelScope.launch {
            val db = session.requireDb()
            val companyId = session.requireCompanyId()
            // A blank description is replaced by the placeholder text; a blank reference is stored
            // as null.
            val description = state.description.ifBlank { accountingStrings.textPlaceholder }
            runCatching {
                // No entry id means insert; the id returned by the create call becomes the saved
                // id.
                if (state.entryId == null) {
                    JournalService.createManualDraft(
                        db = db,
                        companyId = companyId,
                        bookingDate = booking,
                        documentDate = document,
                        description = description,
                        lines = lines,
                        reference = state.reference.ifBlank { null },
                        now = Clock.System.now(),
                    )
                } else {
                    // Existing drafts are updated in place and keep their id, which is returned
                    // below.
                    JournalService.updateManualDraft(
                        db = db,
                        companyId = companyId,
                        entryId = state.entryId,
                        bookingDate = booking,
                        documentDate = document,
                        description = description,
                        lines = lines,
                        reference = state.reference.ifBlank { null },
                    )
                    state.entryId
                }
            }.onSuccess { savedId ->
                load(savedId)
                _state.value = _state.value.copy(toast = accountingStrings.draftSavedToast)
                onSaved(savedId)
            }.onFailure { e ->
                _state.value = _state.value.copy(
                    toast = if (e is UnbalancedEntryException) {
                        "Nicht gespeichert: Soll und Haben stimmen nicht überein."
                    } else {
                        // Unbalanced entries get a fixed German message; other failures show the
                        // exception message, which may be null and then shows no toast.
                        e.message
                    },
                )
            }
        }
    }

    /**
     * Requires a saved entry and a balanced state; otherwise it returns silently without a toast.
     */
    fun finalizeBooking() {
        val state = _state.value
        val entryId = state.entryId ?: return
        if (!state.balanced) return
        // Finalizes under the fixed profile name "local"; on success the reload shows the new
        // status and history.
        viewModelScope.launch {
            runCatching {
                JournalService.finalize(
                    db = session.requireDb(),
                    entryId = entryId,
                    companyId = session.requireCompanyId(),
                    profile = "local",
                    now = Clock.System.now(),
                )
            }.onSuccess {
                // The finalized toast is set after the reload, so it replaces any toast kept by
                // load.
                load(entryId)
                _state.value = _state.value.copy(toast = accountingStrings.finalizedToast)
            }.onFailure { e ->
                _state.value = _state.value.copy(toast = e.message)
            }
        }
    }

    /**
     * Only toggles the dialog flag; the reversal itself happens in confirmStorno.
     */
    fun openStornoConfirm() { _state.value = _state.value.copy(stornoConfirmOpen = true) }
    fun dismissStornoConfirm() { _state.value = _state.value.copy(stornoConfirmOpen = false) }

    /**
     * Creates a reversal of the current entry dated today. The dialog is closed on success and on
     * failure.
     */
    fun confirmStorno(onCreated: (String) -> Unit) {
        val entryId = _state.value.entryId ?: return
        viewModelScope.launch {
            val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
            runCatching {
                JournalService.reverse(
                    db = session.requireDb(),
                    companyId = session.requireCompanyId(),
                    originalEntryId = entryId,
                    profile = "local",
                    reversalDate = today,
                    now = Clock.System.now(),
                )
            }.onSuccess { newId ->
                _state.value = _state.value.copy(
                    stornoConfirmOpen = false,
                    toast = accountingStrings.stornoCreatedToast,
                )
                // Reloads the original entry rather than the new one, so its reversed-by link
                // appears; the new entry's id goes to the caller.
                load(entryId)
                onCreated(newId)
            }.onFailure { e ->
                _state.value = _state.value.copy(stornoConfirmOpen = false, toast = e.message)
            }
        }
    }

    // --- entry documents ----------------------------------------------------------------

    /** Drag & drop onto the booking workspace: import + link to the current entry. */
    fun linkDocument(fileName: String, bytes: ByteArray, mimeType: String) {
        // The entry id is captured before launching, so the link targets the entry shown when the
        // file was dropped.
        val entryId = _state.value.entryId
        viewModelScope.launch {
            val outcome = archive.importBytes(
                originalFilename = fileName,
                bytes = bytes,
                mimeType = mimeType,
                source = DocumentSource.DRAG_DROP,
                now = Clock.System.now(),
            )
            // With no saved entry yet, the document is imported into the archive but not linked,
            // and the document list stays unchanged.
            if (entryId != null) {
                archive.linkToEntity(outcome.document.id, DocumentEntityType.JOURNAL_ENTRY, entryId)
                _state.value = _state.value.copy(
                    documents = archive.documentsForEntity(DocumentEntityType.JOURNAL_ENTRY, entryId),
                )
            }
        }
    }

    /**
     * Delegates to the archive service to open the file with the system's default application.
     */
    fun openDocument(document: Document) { archive.openWithDefaultApp(document) }

    /**
     * Clears the toast; load keeps a toast until this runs.
     */
    fun dismissToast() { _state.value = _state.value.copy(toast = null) }
}

/** Label and prefilled lines of a posting template; accounts are picked by their role. */
internal fun templateLines(key: PostingTemplateKey, accounts: List<Account>): Pair<String, List<BookingLineUi>> = when (key) {
    // Each template returns its label and two lines, the first for the debit-side role and the
    // second for the other; an account id is null when no active account has that role.
    PostingTemplateKey.BANK_FEE -> accountingStrings.templateBankFee to listOf(
        BookingLineUi(accountId = accounts.templateLinesByRole(AccountRole.BANK_CHARGES)),
        BookingLineUi(accountId = accounts.templateLinesByRole(AccountRole.BANK)),
    )
    PostingTemplateKey.PRIVATE_WITHDRAWAL -> accountingStrings.templatePrivateWithdrawal to listOf(
        BookingLineUi(accountId = accounts.templateLinesByRole(AccountRole.PRIVATE_WITHDRAWAL)),
        BookingLineUi(accountId = accounts.templateLinesByRole(AccountRole.BANK)),
    )
    PostingTemplateKey.PRIVATE_DEPOSIT -> accountingStrings.templatePrivateDeposit to listOf(
        BookingLineUi(accountId = accounts.templateLinesByRole(AccountRole.BANK)),
        BookingLineUi(accountId = accounts.templateLinesByRole(AccountRole.PRIVATE_DEPOSIT)),
    )
    PostingTemplateKey.OFFICE_SUPPLIES_CASH -> accountingStrings.templateOfficeSuppliesCash to listOf(
        BookingLineUi(accountId = accounts.templateLinesByRole(AccountRole.OFFICE_SUPPLIES)),
        BookingLineUi(accountId = accounts.templateLinesByRole(AccountRole.CASH)),
    )
    PostingTemplateKey.CUSTOMER_PAYMENT -> accountingStrings.templateCustomerPayment to listOf(
        BookingLineUi(accountId = accounts.templateLinesByRole(AccountRole.BANK)),
        BookingLineUi(accountId = accounts.templateLinesByRole(AccountRole.RECEIVABLES)),
    )
    PostingTemplateKey.SUPPLIER_PAYMENT -> accountingStrings.templateSupplierPayment to listOf(
        BookingLineUi(accountId = accounts.templateLinesByRole(AccountRole.PAYABLES)),
        BookingLineUi(accountId = accounts.templateLinesByRole(AccountRole.BANK)),
    )
}

/**
 * Only the label is needed here, so an empty account list is passed and every account id comes out
 * null.
 */
fun templateLabel(key: PostingTemplateKey): String = templateLines(key, emptyList()).first

/**
 * Matches an account whose role string equals the enum name and takes the first match; null when
 * none matches.
 */
private fun List<Account>.templateLinesByRole(role: AccountRole): String? =
    firstOrNull { it.role == role.name }?.id
