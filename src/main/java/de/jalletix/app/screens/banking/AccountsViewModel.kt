/*
 * Backs the bank-account screen: it loads all accounts, active or not, into one state flow and
 * runs a form for creating or editing one account. refresh runs at start, on each later context
 * version and through reloadOnDataChange. save parses the German-formatted opening balance and
 * date, then calls create or update. On success it closes the form, reloads and calls
 * context.changed(). Input and service errors are stored on the form, which stays open for
 * correction.
 */
package de.jalletix.app.screens.banking

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.app.util.reloadOnDataChange
import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.core.format.GermanFormat
import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.core.money.Money
import de.jalletix.domain.banking.BankAccountInput
import de.jalletix.domain.banking.BankAccountService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/** Bankkonten: Liste, Anlegen und Bearbeiten. */
class AccountsViewModel(
    private val service: BankAccountService,
    private val context: BankingContext,
    private val clock: AppClock = SystemAppClock,
) : ViewModel() {

    /**
     * A null form in this state means no dialog is open; every form method reads the form from
     * here.
     */
    private val _state = MutableStateFlow(AccountsUiState())
    val state: StateFlow<AccountsUiState> = _state.asStateFlow()

    init {
        refresh()
        viewModelScope.launch {
            // drop(1) skips the version value already current at start, since refresh() has just
            // run; each later emission reloads.
            context.version.drop(1).collect { refresh() }
        }
        reloadOnDataChange { refresh() }
    }

    fun refresh() {
        // The total counts only active rows: active balances 100,00 and 50,00 plus an inactive
        // 20,00 give 150,00.
        val rows = service.list(includeInactive = true)
        // Gesamtsaldo nur über aktive Konten.
        val total = rows.filter { it.account.active }.fold(Money.zero()) { acc, v -> acc + v.balance }
        _state.value = _state.value.copy(accounts = rows, total = total, ledgerOptions = service.ledgerOptions())
    }

    fun openNew() {
        _state.value = _state.value.copy(
            form = AccountFormState(openingDate = GermanFormat.date(clock.today())),
        )
    }

    fun openEdit(id: String) {
        val account = service.find(id) ?: return
        _state.value = _state.value.copy(
            form = AccountFormState(
                editingId = account.id,
                name = account.name,
                bankName = account.bank_name.orEmpty(),
                iban = account.iban?.let(GermanFormat::iban).orEmpty(),
                bic = account.bic.orEmpty(),
                openingBalance = GermanFormat.decimalAsMoney(account.opening_balance_cents.amount),
                openingDate = GermanFormat.date(account.opening_balance_date),
                ledgerAccountId = account.ledger_account_id,
            ),
        )
    }

    fun closeForm() {
        _state.value = _state.value.copy(form = null)
    }

    fun update(transform: (AccountFormState) -> AccountFormState) {
        val current = _state.value.form ?: return
        // Any edit clears the previous error, so a stale message never outlives the field change
        // that answers it.
        _state.value = _state.value.copy(form = transform(current).copy(error = null))
    }

    fun save() {
        val form = _state.value.form ?: return
        val opening = runCatching {
            // A blank field parses as "0", so an empty opening balance saves as zero; any parse
            // exception becomes null and fails below.
            Money.parseGerman(form.openingBalance.ifBlank { "0" })
        }.getOrNull()
        if (opening == null) {
            return fail(form, "Anfangssaldo ungültig.", "\"${form.openingBalance}\" ist kein gültiger Betrag.", "Betrag mit Komma eingeben, z. B. 1.234,56.")
        }
        val date = parseDate(form.openingDate)
            ?: return fail(form, "Datum ungültig.", "\"${form.openingDate}\" ist kein gültiges Datum.", "Datum bitte als TT.MM.JJJJ eingeben.")

        val input = BankAccountInput(
            name = form.name,
            bankName = form.bankName.ifBlank { null },
            iban = form.iban,
            bic = form.bic.ifBlank { null },
            openingBalance = opening,
            openingBalanceDate = date,
            ledgerAccountId = form.ledgerAccountId,
        )
        // A null editingId marks a form opened by openNew, so it creates an account; otherwise the
        // stored id is updated.
        val result = if (form.editingId == null) service.create(input) else service.update(form.editingId, input)
        when (result) {
            is Outcome.Success -> {
                // The form closes before reload and notification, so a refresh triggered by
                // context.changed() already sees no form.
                _state.value = _state.value.copy(form = null)
                refresh()
                context.changed()
            }
            is Outcome.Failure -> _state.value = _state.value.copy(
                form = form.copy(error = result.error),
            )
        }
    }

    /**
     * Keeps the entered values and attaches a locally built AppError, so the user can correct the
     * field in place.
     */
    private fun fail(form: AccountFormState, what: String, why: String, action: String) {
        _state.value = _state.value.copy(
            form = form.copy(error = AppError(what, why, action, false)),
        )
    }

    fun setActive(id: String, active: Boolean) {
        // Reload and notify after toggling, because the total depends on which accounts are
        // active.
        service.setActive(id, active)
        refresh()
        context.changed()
    }

    /** Filtert die Bewegungen auf dieses Konto. */
    fun showTransactions(id: String) {
        // The account is selected first, then changed() signals it to other listeners of the
        // shared context.
        context.selectAccount(id)
        context.changed()
    }
}
