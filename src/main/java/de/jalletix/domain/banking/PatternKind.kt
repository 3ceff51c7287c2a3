package de.jalletix.domain.banking

/** Art eines Buchungsmusters. */
enum class PatternKind { FEE, PRIVATE_WITHDRAWAL, PRIVATE_DEPOSIT, EXPENSE_RULE }
