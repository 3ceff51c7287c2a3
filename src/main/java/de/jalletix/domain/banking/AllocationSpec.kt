/*
 * Lists the targets an amount can be allocated to, as a sealed hierarchy where each case carries
 * its amount plus the identifiers its target needs. Because the class is sealed, a `when` over it
 * can be exhaustive.
 */
package de.jalletix.domain.banking

import de.jalletix.core.money.Money
import de.jalletix.core.money.VatRate
import de.jalletix.domain.tax.TaxPeriodKey

/** Allokations-Ziel eines Betrags. */
sealed class AllocationSpec {
    /**
     * Every case must supply this, so callers can read the amount without knowing the case.
     */
    abstract val amount: Money

    /**
     * As a data class, two specs with equal fields compare equal.
     */
    data class Invoice(
        val salesDocumentId: String,
        override val amount: Money,
        val linkAllocationId: String? = null,
    ) : AllocationSpec()

    data class Payable(
        val incomingInvoiceId: String,
        override val amount: Money,
    ) : AllocationSpec()

    data class ExistingExpense(
        val expenseId: String,
        override val amount: Money,
    ) : AllocationSpec()

    /**
     * Category account and VAT rate may be left out; both default to null.
     */
    data class Receipt(
        val receiptId: String,
        override val amount: Money,
        val categoryAccountId: String? = null,
        val vatRate: VatRate? = null,
    ) : AllocationSpec()

    /** „Neue Ausgabe anlegen“ — trägt die Werte für die anzulegende Ausgabe. */
    data class NewExpense(
        override val amount: Money,
        val merchant: String?,
        val description: String?,
        val vatRate: VatRate,
        val categoryAccountId: String?,
    ) : AllocationSpec()

    /**
     * Fee and Private carry nothing but the amount.
     */
    data class Fee(override val amount: Money) : AllocationSpec()

    data class Private(override val amount: Money) : AllocationSpec()

    data class CustomerCredit(
        val customerId: String,
        override val amount: Money,
    ) : AllocationSpec()

    /**
     * Identified by a tax period rather than a document id.
     */
    data class VatPayment(
        val period: TaxPeriodKey,
        override val amount: Money,
    ) : AllocationSpec()

    data class Difference(
        val accountId: String,
        override val amount: Money,
        val note: String? = null,
    ) : AllocationSpec()
}
