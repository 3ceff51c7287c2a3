package de.jalletix.domain.sales

import de.jalletix.core.money.VatRate
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.domain.accounting.AccountRole
import de.jalletix.domain.accounting.TaxCodeRegistry
import de.jalletix.domain.numbering.NumberSequenceDocType

/**
 * The account numbers a sales document posts to: the receivables account and
 * one revenue account per tax summary row, resolved from the company's chart
 * and the tax-code registry.
 */
object SalesBookingPreview {

    /** Revenue account resolved for one VAT rate of the document. */
    data class RevenueAccount(val rate: VatRate, val accountNumber: String)

    data class Preview(
        /** Number of the receivables account. */
        val receivablesNumber: String,
        /** One entry per tax summary row whose revenue account could be resolved, in row order. */
        val revenue: List<RevenueAccount>,
    )

    /** Whether this document type posts at all. */
    fun posts(type: NumberSequenceDocType): Boolean = when (type) {
        NumberSequenceDocType.RECHNUNG, NumberSequenceDocType.ABSCHLAGSRECHNUNG,
        NumberSequenceDocType.SCHLUSSRECHNUNG, NumberSequenceDocType.GUTSCHRIFT,
        -> true
        else -> false
    }

    /**
     * Returns null when the document does not post (see [posts]), and null as
     * well when the chart has no receivables account. Rows whose revenue
     * account cannot be resolved are left out.
     */
    fun preview(db: JalleTixDatabase, companyId: String, doc: SalesDocument): Preview? {
        if (!posts(doc.docType)) return null
        // Without a receivables account there is no preview at all, even if every revenue account
        // would resolve.
        val receivables = accountNumber(db, companyId, AccountRole.RECEIVABLES) ?: return null
        // A row is dropped, not the whole preview, when its category has no output codes, when the
        // rate lookup throws, or when the stored role name is not an AccountRole. The lookup is
        // made as of the issue date.
        val revenue = doc.taxSummary.mapNotNull { row ->
            val role = TaxCodeRegistry.outputCodesFor(row.vatCategory)
                .takeUnless { it.isNullOrEmpty() }
                ?.let { runCatching { TaxCodeRegistry.resolveByRate(db, companyId, it, row.vatRate, doc.issueDate).base_account_role }.getOrNull() }
                ?.let { runCatching { AccountRole.valueOf(it) }.getOrNull() }
            val number = role?.let { accountNumber(db, companyId, it) } ?: return@mapNotNull null
            RevenueAccount(row.vatRate, number)
        }
        return Preview(receivablesNumber = receivables, revenue = revenue)
    }

    /**
     * When the chart has several accounts for the role, the first one listed is used. The result
     * is null when there are none.
     */
    private fun accountNumber(db: JalleTixDatabase, companyId: String, role: AccountRole): String? =
        db.accountingQueries.selectAccountsByRole(companyId, role.name).executeAsList().firstOrNull()?.number
}
