package de.jalletix.app.screens.purchases

import de.jalletix.domain.purchases.PaymentMethod

/**
 * State of the quick expense entry form. Text fields hold the input as typed;
 * the VAT rate defaults to 19 % and the payment method to BANK.
 */
data class QuickExpenseFormState(
    val date: String = "",
    val merchant: String = "",
    val description: String = "",
    val gross: String = "",
    val vatRatePercent: Int = 19,
    val paymentMethod: PaymentMethod = PaymentMethod.BANK,
    val paymentAccountId: String? = null,
    val categoryAccountId: String? = null,
)
