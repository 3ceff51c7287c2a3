/*
 * Drives the bank reconciliation screen by holding one ReconciliationUiState in a StateFlow and
 * replacing it with copies. reload fetches the first page for the current account filter, picks a
 * row and always ends in select, which re-reads that row and recomputes its suggestions,
 * allocations and remaining amount. Every booking action builds AllocationSpecs and passes them to
 * confirm: the fast assign, split, search hit, new expense and the receipt-VAT and overpayment
 * follow-ups. confirm calls ReconciliationService, then reloads and advances to the next open row.
 * Dialogs live in the state's dialog field, and BankingHooks.openDialog can request one on init or
 * enter.
 */
package de.jalletix.app.screens.banking

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.app.util.reloadOnDataChange
import de.jalletix.core.error.Outcome
import de.jalletix.core.format.GermanFormat
import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.core.money.VatRate
import de.jalletix.data.Bank_transaction
import de.jalletix.domain.banking.AllocationSpec
import de.jalletix.domain.banking.BankImportService
import de.jalletix.domain.banking.BankTransactionRepository
import de.jalletix.domain.banking.CandidateKind
import de.jalletix.domain.banking.MatchCandidate
import de.jalletix.domain.banking.MatchingEngine
import de.jalletix.domain.banking.OverpaymentChoice
import de.jalletix.domain.banking.ReconciliationService
import de.jalletix.domain.banking.Suggestion
import de.jalletix.domain.banking.TransactionFilter
import de.jalletix.domain.purchases.ExpenseAccountRules
import de.jalletix.domain.session.CompanySession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Rows fetched per page by reload and loadMore.
 */
private const val PAGE_SIZE = 100

/** UNMATCHED and PARTIALLY_MATCHED transactions count as open. */
private fun isOpen(status: String): Boolean =
    status == "UNMATCHED" || status == "PARTIALLY_MATCHED"

/**
 * Maps known source-format codes to display labels, e.g. "CAMT_053" becomes "CAMT.053"; unknown
 * codes pass through unchanged.
 */
fun formatLabel(sourceFormat: String): String =
    when (sourceFormat) {
        "CAMT_052" -> "CAMT.052"
        "CAMT_053" -> "CAMT.053"
        "CAMT" -> "CAMT"
        else -> sourceFormat
    }


/**
 * Serves "Abgleich": worklist → review → confirm.
 */
class ReconciliationViewModel(
    private val session: CompanySession,
    private val transactions: BankTransactionRepository,
    private val engine: MatchingEngine,
    private val reconciliation: ReconciliationService,
    private val imports: BankImportService,
    private val context: BankingContext,
    private val clock: AppClock = SystemAppClock,
) : ViewModel() {
    /**
     * Single source of truth; methods read it once and write a copy, so failure paths can restore
     * their earlier snapshot.
     */
    private val _state = MutableStateFlow(ReconciliationUiState())
    val state: StateFlow<ReconciliationUiState> = _state.asStateFlow()

    init {
        // Loads before applying hooks, because openSplit and openSearch return without doing
        // anything until a row is selected.
        reload(context.focusTransactionId)
        applyHooks()
        // Account or version changes reload the worklist.
        viewModelScope.launch {
            combine(context.accountId, context.version) { accountId, version -> accountId to version }
                .drop(1) // the init load already covered it
                .collect { reload() }
        }
        // The books changed elsewhere → refresh the worklist too.
        reloadOnDataChange { reload() }
    }

    /** Re-entered screen: honour a fresh focus and the dialog hooks. */
    fun enter() {
        // Read before it may be cleared, so this reload still receives the handed-off focus.
        val focus = context.focusTransactionId
        // A sticky hook keeps the focus; otherwise the handoff is consumed.
        if (!BankingHooks.sticky) context.focusTransactionId = null
        // With selectedId cleared, reload falls back to the focus or the first open row instead of
        // the previous selection.
        _state.value = _state.value.copy(selectedId = null, notice = null, error = null, dialog = null)
        reload(focus)
        applyHooks()
    }

    /**
     * Opens the requested dialog only if that kind is not already showing, so repeated enter calls
     * do not rebuild it.
     */
    private fun applyHooks() {
        when (BankingHooks.openDialog) {
            "split" -> if (_state.value.dialog !is ReconDialog.Split) openSplit()
            "search" -> if (_state.value.dialog !is ReconDialog.Search) openSearch()
            else -> Unit
        }
    }

    /**
     * Built fresh on each call, so every page request uses the account that is currently chosen.
     */
    private fun filter() = TransactionFilter(
        accountId = context.accountId.value,
        openOrSince = clock.matchedSince(),
    )

    /** (Re)load the worklist, keeping the cursor on [select] or the first open row. */
    fun reload(select: String? = null) {
        // Always restarts from the first page with a null cursor, so pages added by loadMore are
        // dropped.
        val prev = _state.value
        val page = transactions.page(filter(), null, PAGE_SIZE)
        var rows = page.rows
        val keep = select ?: prev.selectedId
        // The focus row may have just scrolled off this page — keep it anchored.
        if (keep != null && rows.none { it.id == keep }) {
            // The found row is prepended and shows first; if find returns null, the kept id is
            // discarded below.
            transactions.find(keep)?.let { rows = listOf(it) + rows }
        }
        // Priority is the kept id if it is present in rows, else the first open row, else the
        // first row, else null. For example, with a missing keep and rows [matched A, unmatched
        // B], B is selected.
        val selectedId = keep?.takeIf { id -> rows.any { it.id == id } }
            ?: rows.firstOrNull { isOpen(it.status) }?.id
            ?: rows.firstOrNull()?.id
        // Supplies the account names shown on rows; hasAccounts turns false when the company has
        // no bank accounts.
        val accounts = session.requireDb().bankingQueries
            .selectBankAccountsByCompany(session.requireCompanyId()).executeAsList()
        _state.value = prev.copy(
            loading = false,
            rows = rows,
            next = page.next,
            importCaption = importCaption(),
            accountNames = accounts.associate { it.id to it.name },
            hasAccounts = accounts.isNotEmpty(),
        )
        // Runs after the state write because select looks the id up in the new rows; keepFeedback
        // preserves any notice or error set before the reload.
        select(selectedId, keepFeedback = true)
    }

    /**
     * Does nothing once next is null; ids already shown are skipped, such as a focus row that
     * reload prepended.
     */
    fun loadMore() {
        val cur = _state.value
        val cursor = cur.next ?: return
        val page = transactions.page(filter(), cursor, PAGE_SIZE)
        val seen = cur.rows.map { it.id }.toSet()
        _state.value = cur.copy(rows = cur.rows + page.rows.filterNot { it.id in seen }, next = page.next)
    }

    /**
     * Uses the first IMPORTED entry in history order that belongs to the chosen account, or to any
     * account when none is chosen; gives null if none matches.
     */
    private fun importCaption(): String? {
        val history = imports.history()
        val account = context.accountId.value
        val mine = history.firstOrNull {
            it.import.status == "IMPORTED" &&
                (account == null || it.import.bank_account_id == account)
        } ?: return null
        val date = mine.import.imported_at.toLocalDateTime(TimeZone.currentSystemDefault()).date
        return BankingStrings.importCaption(
            GermanFormat.dateShort(date),
            formatLabel(mine.import.source_format),
            mine.import.duplicate_count,
        )
    }

    /** Select a row (must be rendered), compute its suggestions, move focus there. */
    fun select(id: String?, keepFeedback: Boolean = false) {
        // An id that is null or not among the loaded rows clears every selection-derived field.
        val cur = _state.value
        val tx = id?.let { wanted -> cur.rows.firstOrNull { it.id == wanted } } ?: run {
            _state.value = cur.copy(
                selectedId = null, selected = null, suggestions = emptyList(),
                allocations = emptyList(), remaining = Money.zero(),
            )
            return
        }
        // Re-reads the row so its status and amount reflect bookings made since the page loaded,
        // falling back to the cached row.
        val fresh = transactions.find(tx.id) ?: tx
        val allocated = transactions.allocatedAmount(fresh.id)
        // Uses the absolute amount, so outgoing rows work too: -120.00 with 50.00 allocated leaves
        // 70.00.
        val remaining = fresh.amount_cents.abs().minus(allocated)
        val open = isOpen(fresh.status)
        // UNMATCHED and IGNORED rows skip the allocation query; every other status loads its
        // allocations.
        val allocations = if (fresh.status == "UNMATCHED" || fresh.status == "IGNORED") {
            emptyList()
        } else {
            transactions.allocations(fresh.id)
        }
        val suggestions = if (open) engine.suggestFor(fresh) else emptyList()
        // Writes the fresh copy back so the list shows the current status for this row.
        val rows = cur.rows.map { if (it.id == fresh.id) fresh else it } // reflect current status
        _state.value = cur.copy(
            rows = rows,
            selectedId = fresh.id,
            selected = fresh,
            suggestions = suggestions,
            allocations = allocations,
            remaining = remaining,
            // A reload keeps the outcome feedback of the action that caused it.
            notice = if (keepFeedback) cur.notice else null,
            error = if (keepFeedback) cur.error else null,
        )
    }

    /** Cursor navigation — also the forward edge of paging. */
    fun moveSelection(delta: Int) {
        val cur = _state.value
        if (cur.rows.isEmpty()) return
        // The index is clamped to the loaded rows. With nothing selected (index -1), delta +1
        // lands on row 0 and delta -1 clamps to 0.
        val index = (cur.selectedIndex + delta).coerceIn(0, cur.rows.lastIndex)
        select(cur.rows[index].id)
        // Prefetches near the end: with 100 rows, reaching index 90 or above triggers loadMore.
        if (index >= cur.rows.size - 10) loadMore()
    }

    /** Fast path: apply the top suggestion, one keystroke away. */
    fun assignTop() {
        val cur = _state.value
        // Blocked while a dialog is open or when the row is no longer open.
        if (cur.dialog != null || !cur.selectedIsOpen) return
        cur.suggestions.firstOrNull()?.let { assign(it) }
    }

    /**
     * Apply a suggestion for the remaining amount; without ready specs the new-expense
     * dialog opens instead.
     */
    fun assign(suggestion: Suggestion) {
        val cur = _state.value
        val specs = specsFor(suggestion, cur.remaining)
        if (specs == null) openExpense() else confirm(specs, null)
    }

    /**
     * Apply specs. Translates domain errors into continuations: `VAT_NEEDED` opens the
     * receipt-VAT picker, `OVERPAYMENT` the rest-handling choice.
     */
    fun confirm(specs: List<AllocationSpec>, overpayment: OverpaymentChoice?) {
        val cur = _state.value
        val tx = cur.selected ?: return
        // Caption for the "advanced" notice, taken from the first spec's document or fixed label,
        // else "Zugeordnet".
        val chip = specs.firstOrNull()?.let { labelFor(it) } ?: "Zugeordnet"
        // Computed before the reload changes the rows.
        val next = nextOpenAfter(cur, tx.id)
        when (val result = reconciliation.confirmMatch(tx.id, specs, overpayment)) {
            is Outcome.Success -> {
                val match = result.value
                val stayed = match.status == "PARTIALLY_MATCHED"
                // A partial match stays on the row; otherwise advance to the next open one.
                _state.value = cur.copy(notice = null, error = null, dialog = null)
                reload(select = if (stayed) tx.id else (next ?: tx.id))
                _state.value = _state.value.copy(
                    notice = if (stayed) {
                        BankingStrings.partialTitle(
                            GermanFormat.money(_state.value.remaining),
                        )
                    } else {
                        BankingStrings.advanced(chip)
                    },
                )
                context.changed()
            }
            is Outcome.Failure -> {
                val error = result.error
                when {
                    // Details has the form "VAT_NEEDED:<receiptId>". The dialog keeps the specs
                    // and overpayment choice so confirmReceiptVat can retry with them.
                    error.details?.startsWith("VAT_NEEDED:") == true ->
                        _state.value = cur.copy(
                            error = null,
                            dialog = ReconDialog.ReceiptVat(
                                specs = specs,
                                receiptId = error.details!!.removePrefix("VAT_NEEDED:"),
                                overpayment = overpayment,
                            ),
                        )
                    // Only handled while no choice has been made yet; after a choice, a repeated
                    // OVERPAYMENT error is shown as a plain error. An excess that cannot be parsed
                    // also becomes a plain error.
                    error.details?.startsWith("OVERPAYMENT:") == true && overpayment == null -> {
                        val excess = runCatching {
                            Money.of(Decimal.parse(error.details!!.removePrefix("OVERPAYMENT:")))
                        }.getOrNull()
                        if (excess != null) {
                            _state.value = cur.copy(
                                error = null,
                                dialog = ReconDialog.Overpayment(
                                    specs = specs,
                                    excess = excess,
                                    allowCredit = tx.amount_cents.isPositive,
                                    accounts = differenceAccounts(),
                                ),
                            )
                        } else {
                            _state.value = cur.copy(error = error)
                        }
                    }
                    else -> _state.value = cur.copy(error = error)
                }
            }
        }
    }

    /**
     * Invoice and payable specs use their document number. A blank or missing number falls back to
     * a fixed label, and other spec kinds give null.
     */
    private fun labelFor(spec: AllocationSpec): String? {
        val db = session.requireDb()
        return when (spec) {
            is AllocationSpec.Invoice -> db.salesQueries
                .selectSalesDocumentById(spec.salesDocumentId).executeAsOneOrNull()?.number
            is AllocationSpec.Payable -> db.purchasesQueries
                .selectIncomingInvoiceById(spec.incomingInvoiceId).executeAsOneOrNull()?.invoice_number
            else -> null
        }?.takeIf { it.isNotBlank() } ?: when (spec) {
            // Fallback labels for specs without a document number.
            is AllocationSpec.Fee -> "Bankgebühr"
            is AllocationSpec.Private -> "Privat"
            is AllocationSpec.NewExpense -> "Ausgabe"
            else -> null
        }
    }

    /**
     * The entry the worklist advances to: the next still-open row after [currentId],
     * else the nearest open row before it. None → null.
     */
    private fun nextOpenAfter(cur: ReconciliationUiState, currentId: String): String? {
        // If currentId is missing, the index is -1, so all rows are searched forward and none
        // backward. For rows [A open, B current, C matched, D open] the result is D; with D closed
        // it is A.
        val index = cur.rows.indexOfFirst { it.id == currentId }
        return (
            cur.rows.drop(index + 1).firstOrNull { isOpen(it.status) }
                ?: cur.rows.take(index.coerceAtLeast(0)).lastOrNull { isOpen(it.status) }
            )?.id
    }

    /**
     * Only the receipt named in the error receives the rate. A further VAT_NEEDED for another
     * receipt reopens the picker through confirm.
     */
    fun confirmReceiptVat(rate: VatRate) {
        val pending = _state.value.dialog as? ReconDialog.ReceiptVat ?: return
        val specs = pending.specs.map { spec ->
            if (spec is AllocationSpec.Receipt && spec.receiptId == pending.receiptId) {
                spec.copy(vatRate = rate)
            } else {
                spec
            }
        }
        confirm(specs, pending.overpayment)
    }

    /**
     * The choice is non-null here, so a second OVERPAYMENT failure surfaces as an error instead of
     * reopening this dialog.
     */
    fun confirmOverpayment(choice: OverpaymentChoice) {
        val pending = _state.value.dialog as? ReconDialog.Overpayment ?: return
        confirm(pending.specs, choice)
    }

    fun ignore() {
        val cur = _state.value
        val tx = cur.selected ?: return
        // Taken before the status change, while the current row can still locate its neighbours.
        val next = nextOpenAfter(cur, tx.id)
        when (val result = reconciliation.ignore(tx.id)) {
            is Outcome.Success -> {
                reload(select = next ?: tx.id)
                _state.value = _state.value.copy(notice = "Umsatz ignoriert.")
                context.changed()
            }
            is Outcome.Failure -> _state.value = cur.copy(error = result.error)
        }
    }

    /**
     * Keeps the cursor on the same row and sets no notice.
     */
    fun unignore() {
        val cur = _state.value
        val tx = cur.selected ?: return
        when (val result = reconciliation.unignore(tx.id)) {
            is Outcome.Success -> { reload(select = tx.id); context.changed() }
            is Outcome.Failure -> _state.value = cur.copy(error = result.error)
        }
    }

    /** Undo the match of the selected row. */
    fun unmatch() {
        val cur = _state.value
        val tx = cur.selected ?: return
        when (val result = reconciliation.unmatch(tx.id)) {
            is Outcome.Success -> {
                // Stays on the row so the operator sees it open again; the notice is set after
                // reload, which would otherwise keep old feedback.
                reload(select = tx.id)
                _state.value = _state.value.copy(
                    notice = "Zuordnung aufgehoben. Die Buchung wurde storniert und " +
                        "der Posten ist wieder offen.",
                )
                context.changed()
            }
            is Outcome.Failure -> _state.value = cur.copy(error = result.error)
        }
    }

    /**
     * Also clears the hook, so the next enter does not reopen the dialog.
     */
    fun closeDialog() {
        _state.value = _state.value.copy(dialog = null)
        BankingHooks.openDialog = null
    }

    fun dismissFeedback() {
        _state.value = _state.value.copy(notice = null, error = null)
    }

    fun openDetails(suggestion: Suggestion) {
        _state.value = _state.value.copy(dialog = ReconDialog.Details(suggestion))
    }

    // ---- Split (operator-built allocation set) ---------------------------------

    fun openSplit() {
        val cur = _state.value
        val tx = cur.selected ?: return
        val isIncoming = tx.amount_cents.isPositive
        // Candidate pool: receivables, payables and receipts, ordered like the
        // suggestion ranking so the split lands on the likely object.
        val relevantKinds = setOf(
            CandidateKind.RECEIVABLE, CandidateKind.PAYABLE, CandidateKind.RECEIPT,
        )
        val candidates = engine.candidatesFor(tx).filter { it.kind in relevantKinds }
        // Rank keys have the form "KIND:targetId" in suggestion order. Unranked candidates sort
        // last with Int.MAX_VALUE, and their order is kept because sortedBy is stable.
        val rank = cur.suggestions.mapNotNull { it.candidate }.map { "${it.kind}:${it.targetId}" }
        val ordered = candidates.sortedBy { c -> rank.indexOf("${c.kind}:${c.targetId}").let { if (it < 0) Int.MAX_VALUE else it } }

        val targets = buildList {
            ordered.forEach { c ->
                add(
                    SplitTarget(
                        key = "${c.kind}:${c.targetId}",
                        label = c.title.ifBlank { c.number ?: "?" },
                        kind = SplitTargetKind.CANDIDATE,
                        candidate = c,
                        capacity = c.outstanding,
                    ),
                )
            }
            // Fee and expense targets apply only to outgoing money.
            if (!isIncoming) {
                add(SplitTarget("fee", "Bankgebühr", SplitTargetKind.FEE))
                add(SplitTarget("expense", "Neue Ausgabe (19 % USt)", SplitTargetKind.EXPENSE))
            }
            // Added for both directions, with its label chosen by the direction.
            add(
                SplitTarget(
                    "private", if (isIncoming) "Privateinlage" else "Privatentnahme",
                    SplitTargetKind.PRIVATE,
                ),
            )
        }

        // Pre-fill: start at the top suggestion, cover up to the row amount, leave the
        // tail as a second row the operator can retarget.
        var remaining = cur.remaining
        val initial = mutableListOf<SplitRowInit>()
        // Uses the candidate behind the first suggestion, else the first candidate in order.
        val top = ordered.firstOrNull { "${it.kind}:${it.targetId}" == rank.firstOrNull() }
            ?: ordered.firstOrNull()
        if (top != null) {
            // Takes the smaller of outstanding and remaining. With remaining 150 and outstanding
            // 100, the row gets 100 and 50 is left.
            val amount = if (top.outstanding < remaining) top.outstanding else remaining
            initial.add(SplitRowInit("${top.kind}:${top.targetId}", amount))
            remaining = remaining.minus(amount)
        }
        // The second row takes the next candidate, but only while money is left. Otherwise it
        // takes the first non-candidate target: fee when outgoing, private when incoming.
        // Continuing the example, a second candidate with 80 outstanding gets 50. With no
        // candidates and nothing left, a non-candidate row with 0 is still added.
        if (remaining.isPositive || initial.isEmpty()) {
            val second = ordered.firstOrNull { it !== top }?.takeIf { remaining.isPositive }
            val key = second?.let { "${it.kind}:${it.targetId}" }
                ?: targets.firstOrNull { it.kind != SplitTargetKind.CANDIDATE }?.key
                ?: targets.firstOrNull()?.key
            if (key != null) {
                val amount = if (second != null && second.outstanding < remaining) second.outstanding else remaining
                initial.add(SplitRowInit(key, amount))
            }
        }
        // The dialog receives the full remaining amount, not the part left over after pre-filling.
        _state.value = cur.copy(
            error = null,
            dialog = ReconDialog.Split(
                targets = targets,
                initial = initial,
                remaining = cur.remaining,
            ),
        )
    }

    /** Turn the operator-built rows into specs and run them through the one confirm path. */
    fun confirmSplit(rows: List<Pair<SplitTarget, Money>>) {
        val cur = _state.value
        val tx = cur.selected ?: return
        // Rows with zero or negative amounts are dropped; if none is left, nothing is confirmed.
        val specs = rows.filter { it.second.isPositive }.map { (target, amount) ->
            when (target.kind) {
                SplitTargetKind.FEE -> AllocationSpec.Fee(amount)
                SplitTargetKind.PRIVATE -> AllocationSpec.Private(amount)
                // Split expenses are fixed at 19 % VAT, with the counterparty as merchant, a blank
                // reference sent as null, and no category.
                SplitTargetKind.EXPENSE -> AllocationSpec.NewExpense(
                    amount, tx.counterparty_name, tx.reference?.takeIf { it.isNotBlank() },
                    VatRate.ofInt(19), null,
                )
                SplitTargetKind.CANDIDATE -> {
                    // CANDIDATE targets built in openSplit always carry their candidate.
                    val c = requireNotNull(target.candidate)
                    when (c.kind) {
                        CandidateKind.RECEIVABLE -> AllocationSpec.Invoice(c.targetId, amount)
                        // Only paid receivables pass linkAllocationId; paid payables map like open
                        // ones.
                        CandidateKind.PAID_RECEIVABLE ->
                            AllocationSpec.Invoice(c.targetId, amount, c.linkAllocationId)
                        CandidateKind.PAYABLE, CandidateKind.PAID_PAYABLE ->
                            AllocationSpec.Payable(c.targetId, amount)
                        CandidateKind.EXPENSE -> AllocationSpec.ExistingExpense(c.targetId, amount)
                        CandidateKind.RECEIPT -> AllocationSpec.Receipt(c.targetId, amount)
                    }
                }
            }
        }
        if (specs.isNotEmpty()) confirm(specs, null)
    }

    // ---- Search ----------------------------------------------------------------

    fun openSearch() {
        val cur = _state.value
        val tx = cur.selected ?: return
        // Resets the query and lists results for an empty query, filtered by the direction of the
        // money.
        _state.value = cur.copy(
            dialog = ReconDialog.Search,
            searchQuery = "",
            searchResults = engine.search("", tx.amount_cents.isPositive),
        )
    }

    fun setSearchQuery(query: String) {
        val cur = _state.value
        val tx = cur.selected ?: return
        _state.value = cur.copy(
            searchQuery = query,
            searchResults = engine.search(query, tx.amount_cents.isPositive),
        )
    }

    /** Assign a search hit directly. */
    fun assignCandidate(candidate: MatchCandidate) {
        val cur = _state.value
        // Open receivables, payables and receipts take the row's remaining amount; paid objects
        // and expenses take the candidate's outstanding amount.
        val spec = when (candidate.kind) {
            CandidateKind.RECEIVABLE -> AllocationSpec.Invoice(candidate.targetId, cur.remaining)
            CandidateKind.PAID_RECEIVABLE -> AllocationSpec.Invoice(
                candidate.targetId, candidate.outstanding, candidate.linkAllocationId,
            )
            CandidateKind.PAYABLE -> AllocationSpec.Payable(candidate.targetId, cur.remaining)
            // Settled payables take the object's open rest, not the row's amount.
            CandidateKind.PAID_PAYABLE -> AllocationSpec.Payable(candidate.targetId, candidate.outstanding)
            CandidateKind.EXPENSE -> AllocationSpec.ExistingExpense(candidate.targetId, candidate.outstanding)
            CandidateKind.RECEIPT -> AllocationSpec.Receipt(candidate.targetId, cur.remaining)
        }
        confirm(listOf(spec), null)
    }

    // ---- New expense -------------------------------------------------------------

    fun openExpense() {
        val cur = _state.value
        val tx = cur.selected ?: return
        if (tx.amount_cents.isPositive) return // no expense for incoming money
        val db = session.requireDb()
        // Category choices are the selectable expense accounts that are active, labelled "number
        // name".
        val categories = ExpenseAccountRules
            .selectable(
                db, session.requireCompanyId(),
                db.accountingQueries.selectAccountsByCompany(session.requireCompanyId()).executeAsList(),
            )
            .filter { it.active }
            .map { AccountChoice(it.id, "${it.number} ${it.name}") }
        _state.value = cur.copy(
            error = null,
            dialog = ReconDialog.Expense(
                merchant = tx.counterparty_name.orEmpty(),
                description = tx.reference.orEmpty().take(120),
                amount = cur.remaining,
                categories = categories,
            ),
        )
    }

    /**
     * Always books the whole remaining amount; blank merchant or description becomes null.
     */
    fun confirmExpense(merchant: String, description: String, vat: VatRate, categoryAccountId: String?) {
        val cur = _state.value
        confirm(
            listOf(
                AllocationSpec.NewExpense(
                    amount = cur.remaining,
                    merchant = merchant.ifBlank { null },
                    description = description.ifBlank { null },
                    vatRate = vat,
                    categoryAccountId = categoryAccountId,
                ),
            ),
            null,
        )
    }

    /**
     * Offered in the overpayment dialog: active EXPENSE and REVENUE accounts of the company.
     */
    private fun differenceAccounts(): List<AccountChoice> =
        session.requireDb().accountingQueries
            .selectAccountsByCompany(session.requireCompanyId()).executeAsList()
            .filter { (it.account_type == "EXPENSE" || it.account_type == "REVENUE") && it.active }
            .map { AccountChoice(it.id, "${it.number} ${it.name}") }

    /**
     * Blank or missing counterparty names show as "Unbekannt".
     */
    fun nameOf(tx: Bank_transaction): String =
        tx.counterparty_name?.takeIf { it.isNotBlank() } ?: "Unbekannt"
}
