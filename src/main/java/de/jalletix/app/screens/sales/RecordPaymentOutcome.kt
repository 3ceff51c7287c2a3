package de.jalletix.app.screens.sales

import de.jalletix.core.error.Outcome
import de.jalletix.core.money.Money
import de.jalletix.domain.sales.SalesDocument

import kotlinx.datetime.LocalDate

/** Book a payment, leaving the remaining options at their defaults. */
internal suspend fun SalesEditorViewModel.recordPaymentOutcome(
    id: String,
    amount: Money,
    paidOn: LocalDate,
): Outcome<SalesDocument> = paymentUseCase.recordPayment(id, amount, paidOn)
