/*
 * Holds the accounts screen state in a single StateFlow and rebuilds it from AccountService.
 * refresh reloads the account list with balances, keeps the selected account only if it is still
 * in that list, and reloads that account's ledger from the first page. The ledger is paged by an
 * offset kept in state: loadMoreLedger appends the next page of up to 100 rows, while selecting an
 * account starts over. Account creation goes through a form kept in state, with errors written
 * onto that form, while failures when toggling an account's activity become a toast.
 */
package de.jalletix.app.screens.accounting

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.app.util.reloadOnDataChange
import de.jalletix.core.format.GermanFormat
import de.jalletix.core.money.Money
import de.jalletix.domain.accounting.AccountInUseException
import de.jalletix.domain.accounting.AccountService
import de.jalletix.domain.accounting.InvalidAccountNumberException
import de.jalletix.domain.session.CompanySession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AccountsViewModel(private val session: CompanySession) : ViewModel() {
    private val _state = MutableStateFlow(AccountsUiState())
    val state: StateFlow<AccountsUiState> = _state.asStateFlow()

    /**
     * Loads once at construction and registers refresh with reloadOnDataChange for later reloads.
     */
    init { refresh(); reloadOnDataChange { refresh() } }

    fun refresh() {
        val db = session.requireDb()
        val accounts = AccountService.accountsWithBalances(db, session.requireCompanyId())
        // Clears the selection when the selected id is not in the reloaded list, so no ledger is
        // loaded for an account that is gone.
        val selected = _state.value.selectedAccountId?.takeIf { id -> accounts.any { it.account.id == id } }
        _state.value = _state.value.copy(loading = false, accounts = accounts, selectedAccountId = selected)
        if (selected != null) loadLedger(selected, reset = true)
    }

    fun setSearch(text: String) { _state.value = _state.value.copy(search = text) }

    fun selectAccount(accountId: String) {
        val row = _state.value.accounts.firstOrNull { it.account.id == accountId } ?: return
        _state.value = _state.value.copy(
            selectedAccountId = accountId,
            labelDraft = row.account.custom_label ?: "",
        )
        loadLedger(accountId, reset = true)
    }

    private fun loadLedger(accountId: String, reset: Boolean) {
        val db = session.requireDb()
        val companyId = session.requireCompanyId()
        // A reset starts at offset 0, otherwise paging continues where the last page ended; after
        // two full pages of 100 rows the offset is 200.
        val offset = if (reset) 0L else _state.value.ledgerOffset
        val page = AccountService.ledgerPage(db, companyId, accountId, limit = LEDGER_PAGE, offset = offset)
        // The total is queried again on every page load, not only on a reset.
        val total = AccountService.ledgerCount(db, companyId, accountId)
        _state.value = _state.value.copy(
            ledgerRows = if (reset) page else _state.value.ledgerRows + page,
            ledgerOffset = offset + page.size,
            ledgerTotalCount = total,
        )
    }

    fun loadMoreLedger() {
        val accountId = _state.value.selectedAccountId ?: return
        loadLedger(accountId, reset = false)
    }

    fun setActive(accountId: String, active: Boolean) {
        viewModelScope.launch {
            // An AccountInUseException shows a fixed text; any other error shows its own message,
            // which may be null.
            runCatching { AccountService.setActive(session.requireDb(), accountId, active) }
                .onSuccess { refresh() }
                .onFailure { e ->
                    _state.value = _state.value.copy(
                        toast = if (e is AccountInUseException) accountingStrings.kontenActiveTooltipUsed else e.message,
                    )
                }
        }
    }

    fun setLabelDraft(text: String) { _state.value = _state.value.copy(labelDraft = text) }

    fun commitLabel(accountId: String) {
        AccountService.setCustomLabel(session.requireDb(), accountId, _state.value.labelDraft)
        refresh()
    }

    // ---- create account --------------------------------------------------

    fun openCreateModal() { _state.value = _state.value.copy(createModalOpen = true, createForm = CreateAccountFormState()) }
    fun closeCreateModal() { _state.value = _state.value.copy(createModalOpen = false) }
    fun updateCreateForm(update: (CreateAccountFormState) -> CreateAccountFormState) {
        _state.value = _state.value.copy(createForm = update(_state.value.createForm))
    }

    fun submitCreateAccount() {
        val db = session.requireDb()
        val companyId = session.requireCompanyId()
        val form = _state.value.createForm
        // Uses chart code SKR03 when the company row or its chart code is missing.
        val chartCode = db.companyQueries.selectCompanyById(companyId).executeAsOneOrNull()?.chart_of_accounts ?: "SKR03"
        val chartId = db.accountingQueries.selectChartOfAccountsByCode(chartCode).executeAsOneOrNull()?.id
        if (chartId == null) { _state.value = _state.value.copy(createForm = form.copy(error = "Kontenrahmen nicht gefunden")); return }
        runCatching {
            AccountService.createCustomAccount(db, companyId, chartId, form.number.trim(), form.name.trim(), form.accountType)
        }.onSuccess { id ->
            _state.value = _state.value.copy(createModalOpen = false)
            refresh()
            // refresh runs first so the new account is in the list, because selectAccount returns
            // without effect for an id it cannot find there.
            selectAccount(id)
        }.onFailure { e ->
            val msg = (e as? InvalidAccountNumberException)?.message ?: e.message
            _state.value = _state.value.copy(createForm = form.copy(error = msg))
        }
    }

    fun dismissToast() { _state.value = _state.value.copy(toast = null) }
}

private const val LEDGER_PAGE: Long = 100

/** Formats the amount with the German money format. */
fun formatMoneySigned(value: Money): String = GermanFormat.money(value)
