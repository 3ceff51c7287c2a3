package de.jalletix.app.screens.banking

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import de.jalletix.app.util.reloadOnDataChange
import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.core.money.Money
import de.jalletix.domain.banking.BankAccountService
import de.jalletix.domain.banking.BankTransactionRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * ViewModel der **Bankkonto-Bewegungsverwaltung**.
 *
 * Hält Konten, Saldo und Bewegungs-Zählung und setzt das gewählte Konto im App-weiten Kontext
 * ([BankingContext]). Bei „Alle Konten“ entfällt der Konto-Filter.
 */
class BankingViewModel(
    private val accountsService: BankAccountService,
    private val transactions: BankTransactionRepository,
    private val context: BankingContext,
    private val clock: AppClock = SystemAppClock,
) : ViewModel() {

    private val _state = MutableStateFlow(BankingUiState())
    val state: StateFlow<BankingUiState> = _state.asStateFlow()

    init {
        refresh()
        // Ändert sich der App-weite Kontext (Konto oder Version), wird neu gezählt. Die erste
        // Emission wird übersprungen, da refresh() bereits gelaufen ist.
        viewModelScope.launch {
            // Pairing the id with the version lets changed() trigger a refresh even when the
            // account stays the same.
            context.accountId.combine(context.version) { id, version -> id to version }
                .drop(1)
                .collect { refresh() }
        }
        // Bei Datenänderungen neu laden.
        reloadOnDataChange { refresh() }
    }

    /** Lädt Konten, Kontext-Auswahl und die Bewegungs-Zählung neu. */
    fun refresh() {
        val accounts = accountsService.list()
        val saved = context.accountId.value
        val selected = saved?.takeIf { id -> accounts.any { it.id == id } }
        // This write can make the collector above call refresh once more. That pass finds the
        // stored id consistent and writes nothing, so it does not loop.
        if (selected != context.accountId.value) context.selectAccount(selected) // vergeht ein Konto, verfällt der Kontext
        // Ohne Wahl wird bei genau einem Konto dieses gezeigt.
        val effective = selected ?: accounts.singleOrNull()?.id
        // A null id keeps every account, so the balance sums all accounts. No accounts gives zero.
        val scoped = accounts.filter { effective == null || it.id == effective }
        // A null account counts across all accounts; matched covers the last 14 days.
        val counts = transactions.counts(effective, since = clock.matchedSince())
        _state.value = BankingUiState(
            accounts = accounts,
            selectedAccountId = effective,
            // Summe der Salden aller angezeigten Konten.
            balance = scoped.fold(Money.zero()) { total, account -> total + account.balance },
            open = counts.open,
            matched = counts.matched,
        )
    }

    /** App-weiten Kontext setzen/löschen und die Änderung signalisieren. */
    fun selectAccount(id: String?) {
        context.selectAccount(id)
        // This view model reloads through the collector, not by calling refresh directly.
        context.changed()
    }
}
