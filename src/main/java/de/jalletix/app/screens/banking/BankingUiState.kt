package de.jalletix.app.screens.banking

import de.jalletix.core.money.Money
import de.jalletix.domain.banking.BankAccountView

/**
 * Zustand der Bankkonto-Seite: Konten, das im App-weiten Kontext gewählte Konto, sein Saldo und die
 * Bewegungs-Zählung.
 */
data class BankingUiState(
    val accounts: List<BankAccountView> = emptyList(),
    /** Durch den App-weiten Kontext gewählt. */
    val selectedAccountId: String? = null,
    /** Saldo des gewählten Kontos (über alle Konten bei „Alle Konten“). */
    val balance: Money = Money.zero(),
    /** Noch unverbuchte Buchungen – „Offen“-Filter. */
    val open: Long = 0,
    /** Kürzlich verbuchte Buchungen – „Kürzlich verbucht“-Filter. */
    val matched: Long = 0,
) {
    /** Das gewählte Konto, oder `null` bei „Alle Konten“ bzw. ohne Konten. */
    val selected: BankAccountView? get() = accounts.firstOrNull { it.id == selectedAccountId }

    /**
     * False for an empty list; selected is then null as well, since no id can match.
     */
    val hasAccounts: Boolean get() = accounts.isNotEmpty()

    /** Mehr als ein Konto vorhanden. */
    val multiple: Boolean get() = accounts.size > 1
}
