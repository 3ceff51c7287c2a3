package de.jalletix.data

import kotlinx.datetime.LocalDate

// ── SELECT projection: issue and last payment date of a paid invoice ──
data class SelectPaidInvoiceDurations(
    val customer_id: String?,
    val sales_document_id: String,
    val issue_date: LocalDate,
    val last_payment_date: LocalDate,
)
