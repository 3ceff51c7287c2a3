/*
 * Describes one posting line with debit and credit amounts and optional tax, partner, document and
 * account references.
 */
package de.jalletix.domain.accounting

import de.jalletix.core.money.Money

data class PostingLine(
    val accountRole: AccountRole?,
    val debit: Money,
    val credit: Money,
    val taxCodeId: String? = null,
    val partnerType: PartnerType? = null,
    val partnerId: String? = null,
    val documentReferenceType: DocumentReferenceType? = null,
    val documentReferenceId: String? = null,
    val vat: VatSpec? = null,
    val accountId: String? = null,
) {
    init {
        // Construction throws IllegalArgumentException when accountRole, vat and accountId are all
        // null; any one of them is enough.
        require(accountRole != null || vat != null || accountId != null) {
            "a posting line needs an account role or a tax code to derive it from"
        }
    }
}
