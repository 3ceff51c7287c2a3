package de.jalletix.domain.banking

/** How a paid amount relates to the expected amount. */
enum class AmountRelation { EXACT, PARTIAL, OVERPAYMENT, DIFFERENT }
