package de.jalletix.model.invoice

import de.jalletix.core.money.CurrencyCode
import de.jalletix.core.money.CurrencyCodeSerializer
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/**
 * Serialized with kotlinx.serialization. Fields that have defaults may be missing from the input
 * and then take those values, so input without currency reads as EUR and without renderVersion as
 * 1. number is nullable but has no default, so it must still be given. currency is encoded through
 * CurrencyCodeSerializer.
 */
@Serializable
data class InvoiceDocument(
    val id: String,
    val typeCode: InvoiceTypeCode,
    val number: String?,
    val issueDate: LocalDate,
    val servicePeriod: ServicePeriod? = null,
    val dueDate: LocalDate? = null,
    val seller: Party,
    val buyer: Party,
    val paymentTerms: PaymentTerms? = null,
    val lines: List<InvoiceLine>,
    val taxSummary: List<InvoiceTaxSummaryEntry>,
    val totals: InvoiceTotals,
    val notes: List<String> = emptyList(),
    val legalTexts: List<String> = emptyList(),
    @Serializable(CurrencyCodeSerializer::class) val currency: CurrencyCode = CurrencyCode.EUR,
    val precedingInvoiceReference: PrecedingInvoiceReference? = null,
    val deliveryDate: LocalDate? = null,
    val allowances: List<DocumentAllowance> = emptyList(),
    val prepaidDeductions: List<PrepaidDeduction> = emptyList(),
    /** Wording preset for the PDF. */
    val pdfTemplate: String? = null,
    /** Optional line under the seller block in the PDF header. */
    val sellerRegisterLine: String? = null,
    /** Local path of the seller logo. */
    val sellerLogoPath: String? = null,
    /** Bank line in the seller footer of the PDF. */
    val sellerBankName: String? = null,
    /** Management line in the seller footer of the PDF. */
    val sellerManagementLine: String? = null,
    /** Whether the seller footer wording is frozen. */
    val sellerFooterFrozen: Boolean = false,
    /** Structured letterpaper layer. */
    val letterpaper: LetterpaperSnapshot? = null,
    /** PDF geometry used for rendering. */
    val pdfLayout: PdfLayout? = null,
    /** Rendering version; defaults to 1. */
    val renderVersion: Int = 1,
)
