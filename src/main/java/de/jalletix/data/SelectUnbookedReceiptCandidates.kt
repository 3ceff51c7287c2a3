/*
 * Receipt row holding a guessed merchant, date and gross amount, plus its status, document id and
 * an optional suggested account.
 */
package de.jalletix.data

import de.jalletix.core.money.Money
import kotlinx.datetime.LocalDate

data class SelectUnbookedReceiptCandidates(
    val receipt_id: String,
    val merchant_guess: String?,
    val date_guess: LocalDate?,
    val gross_guess: Money,
    val payment_info: String?,
    val status: String,
    val document_id: String,
    val suggested_account_id: String?,
)
