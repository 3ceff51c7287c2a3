package de.jalletix.domain.banking.demo

private const val OPENING_BALANCE_CENTS = 700_000L // Anfangssaldo 7.000,00 €
/**
 * In cents, like the opening balance: 2_431_855 cents is 24.318,55 €.
 */
private const val TARGET_BALANCE_CENTS = 2_431_855L
