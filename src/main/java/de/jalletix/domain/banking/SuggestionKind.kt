package de.jalletix.domain.banking

/** Art eines Vorschlags. */
enum class SuggestionKind { INVOICE, PAYABLE, EXPENSE, RECEIPT, FEE, PRIVATE, EXPENSE_RULE }
