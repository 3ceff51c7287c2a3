/*
 * A sealed set of dialog variants, so a when expression over it can cover every case without an
 * else branch; each variant carries its own fields, and Search has none, so it is a single object.
 */
package de.jalletix.app.screens.banking

import de.jalletix.core.money.Money
import de.jalletix.domain.banking.AllocationSpec
import de.jalletix.domain.banking.OverpaymentChoice
import de.jalletix.domain.banking.Suggestion

sealed interface ReconDialog {
    data class Details(
        val suggestion: Suggestion,
    ) : ReconDialog

    data object Search : ReconDialog

    data class Overpayment(
        val specs: List<AllocationSpec>,
        val excess: Money,
        val allowCredit: Boolean,
        val accounts: List<AccountChoice>,
    ) : ReconDialog

    data class Expense(
        val merchant: String,
        val description: String,
        val amount: Money,
        val categories: List<AccountChoice>,
    ) : ReconDialog

    /**
     * The overpayment field is nullable, so this variant may carry no overpayment choice at all.
     */
    data class ReceiptVat(
        val specs: List<AllocationSpec>,
        val receiptId: String,
        val overpayment: OverpaymentChoice?,
    ) : ReconDialog

    data class Split(
        val targets: List<SplitTarget>,
        val initial: List<SplitRowInit>,
        val remaining: Money,
    ) : ReconDialog
}
