/*
 * Holds one incoming invoice row whose fields, except id, may be null.
 */
package de.jalletix.data

import kotlinx.datetime.LocalDate

data class SelectCashBasisIncomingInvoices(
    val id: String,
    val invoice_number: String?,
    val due_date: LocalDate?,
    val supplier_name: String?,
)
