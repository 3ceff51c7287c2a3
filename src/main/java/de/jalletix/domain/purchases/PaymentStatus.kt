package de.jalletix.domain.purchases

/** Zahlungsstatus aus Rechnungssicht. */
enum class PaymentStatus { OPEN, PARTIALLY_PAID, PAID, OVERDUE, CANCELLED }
