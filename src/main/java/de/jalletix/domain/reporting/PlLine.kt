package de.jalletix.domain.reporting

import kotlinx.datetime.LocalDate

/**
 * Eine Buchungszeile (Satz + Konto) als Grundlage der Ergebnisrechnung.
 */
data class PlLine(
    val entryId: String,
    val bookingDate: LocalDate,
    val description: String,
    val reference: String?,
    val sourceType: String?,
    val sourceId: String?,
    val accountNumber: String,
    val accountName: String,
    /** Kontotyp, z. B. REVENUE oder EXPENSE. */
    val accountType: String,
    /** EÜR-Kategorie des Kontos, z. B. UMSATZSTEUER. */
    val euerCategory: String?,
    val taxCode: String?,
    val salesDocumentId: String?,
    /** Belegnummer des Ausgangsbelegs. */
    val documentNumber: String?,
    val customerId: String?,
    val customerName: String?,
    /** Lieferanten-Rechnungsnummer, falls bekannt. */
    val supplierDocument: String?,
    val supplierId: String?,
    val supplierName: String?,
    val debitCents: Long,
    val creditCents: Long,
) {
    /**
     * Depends only on the EÜR category, not on accountType, so a VAT line can also count as
     * revenue or expense.
     */
    val isVat: Boolean get() = euerCategory == "UMSATZSTEUER"
    val isRevenue: Boolean get() = accountType == "REVENUE"
    val isExpense: Boolean get() = accountType == "EXPENSE"
    /**
     * A null category counts as deductible; only NICHT_ABZUGSFAEHIG is excluded.
     */
    val isDeductibleExpense: Boolean
        get() = isExpense && euerCategory != "NICHT_ABZUGSFAEHIG"

    /** Ertrag: Haben minus Soll. */
    val revenueCents: Long get() = creditCents - debitCents

    /** Aufwand: Soll minus Haben. */
    val expenseCents: Long get() = debitCents - creditCents

    /** Umsatzsteuer-Saldo: Haben minus Soll. */
    val vatCents: Long get() = creditCents - debitCents

    /**
     * Customer name comes before supplier name, and blank names are skipped; the result is null
     * only if both are null or blank.
     */
    val partnerLabel: String? get() = customerName?.takeIf { it.isNotBlank() }
        ?: supplierName?.takeIf { it.isNotBlank() }

    /**
     * The amount is passed in, so the caller picks the revenue, expense or VAT sign. Example:
     * credit 11900, debit 0 gives revenueCents 11900 and expenseCents -11900.
     */
    fun toRef(cents: Long): ReportEntryRef = ReportEntryRef(
        entryId = entryId,
        bookingDate = bookingDate,
        description = description,
        reference = reference ?: documentNumber ?: supplierDocument,
        party = partnerLabel,
        cents = cents,
    )
}
