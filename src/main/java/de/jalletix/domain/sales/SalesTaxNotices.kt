package de.jalletix.domain.sales

import de.jalletix.data.db.JalleTixDatabase

/**
 * Builds the tax-notice provider: the company's default text template of the
 * notice's kind takes precedence if its trimmed body is not empty, otherwise
 * [TaxNotice.defaultText]. Results are cached per provider.
 */
object SalesTaxNotices {
    fun provider(
        db: JalleTixDatabase,
        companyId: String,
    ): (TaxNotice) -> String {
        // The cache is per provider, so a template edited later is not seen by an existing
        // provider.
        val cache = HashMap<TaxNotice, String>()
        return { notice ->
            cache.getOrPut(notice) {
                val text =
                    db.companyQueries.selectDefaultTextTemplate(companyId, notice.kind)
                        .executeAsOneOrNull()?.body?.trim()
                // A missing template, or a body that is empty or whitespace-only after trimming,
                // falls back to the default text.
                text.takeUnless { it.isNullOrEmpty() } ?: notice.defaultText
            }
        }
    }
}
