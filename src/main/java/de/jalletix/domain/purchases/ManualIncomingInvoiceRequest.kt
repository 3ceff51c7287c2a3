package de.jalletix.domain.purchases

import kotlinx.datetime.LocalDate

/**
 * Manuelle Erfassung einer Eingangsrechnung, z. B. aus einem Beleg.
 * [documentId] verweist optional auf das zugehörige Ursprungsdokument.
 */
data class ManualIncomingInvoiceRequest(
    val supplierId: String?,
    val invoiceNumber: String?,
    val invoiceDate: LocalDate,
    val dueDate: LocalDate?,
    val currency: String = "EUR",
    val categoryAccountId: String?,
    val notes: String?,
    val lines: List<ManualLineRequest>,
    val documentId: String? = null,
)
