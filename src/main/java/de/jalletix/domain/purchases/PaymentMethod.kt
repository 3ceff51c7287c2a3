package de.jalletix.domain.purchases

/** Zahlungsweg einer Schnellerfassung: Bank, Bar oder Privat. */
enum class PaymentMethod { BANK, CASH, PRIVATE }
