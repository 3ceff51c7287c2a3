package de.jalletix.domain.accounting

import de.jalletix.core.money.Money

/** Debits and credits of a posting do not net to zero. */
class UnbalancedEntryException(
    val totalDebit: Money,
    val totalCredit: Money,
) : IllegalStateException("Unbalanced journal entry: debit=$totalDebit credit=$totalCredit")
