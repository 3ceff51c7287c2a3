package de.jalletix.domain.notifications

import de.jalletix.core.money.Money

/** Local payment-reminder candidate. */
data class PaymentReminder(
    val invoiceId: String,
    val number: String,
    val customerName: String,
    val outstanding: Money,
    val daysOverdue: Long,
)
