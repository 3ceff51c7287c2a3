/*
 * Per-supplier row holding the open amount in cents and the last invoice date, both nullable.
 */
package de.jalletix.data

data class SelectSupplierInvoiceStats(
    val supplier_id: String,
    val open_cents: Long?,
    val last_invoice_date: String?,
)
