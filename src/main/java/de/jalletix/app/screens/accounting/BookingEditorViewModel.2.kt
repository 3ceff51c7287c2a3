package de.jalletix.app.screens.accounting

import de.jalletix.data.Account
import de.jalletix.domain.accounting.AccountRole

/** Label and prefilled lines of a posting template; accounts are picked by their role. */
internal fun templateLines(key: PostingTemplateKey, accounts: List<Account>): Pair<String, List<BookingLineUi>> = when (key) {
    // Each template yields two lines with accounts only, and their amounts stay empty.
    PostingTemplateKey.BANK_FEE -> getAccountingStrings().templateBankFee to listOf(
        BookingLineUi(accountId = accounts.templateLinesByRole(AccountRole.BANK_CHARGES)),
        BookingLineUi(accountId = accounts.templateLinesByRole(AccountRole.BANK)),
    )
    PostingTemplateKey.PRIVATE_WITHDRAWAL -> getAccountingStrings().templatePrivateWithdrawal to listOf(
        BookingLineUi(accountId = accounts.templateLinesByRole(AccountRole.PRIVATE_WITHDRAWAL)),
        BookingLineUi(accountId = accounts.templateLinesByRole(AccountRole.BANK)),
    )
    PostingTemplateKey.PRIVATE_DEPOSIT -> getAccountingStrings().templatePrivateDeposit to listOf(
        BookingLineUi(accountId = accounts.templateLinesByRole(AccountRole.BANK)),
        BookingLineUi(accountId = accounts.templateLinesByRole(AccountRole.PRIVATE_DEPOSIT)),
    )
    PostingTemplateKey.OFFICE_SUPPLIES_CASH -> getAccountingStrings().templateOfficeSuppliesCash to listOf(
        BookingLineUi(accountId = accounts.templateLinesByRole(AccountRole.OFFICE_SUPPLIES)),
        BookingLineUi(accountId = accounts.templateLinesByRole(AccountRole.CASH)),
    )
    PostingTemplateKey.CUSTOMER_PAYMENT -> getAccountingStrings().templateCustomerPayment to listOf(
        BookingLineUi(accountId = accounts.templateLinesByRole(AccountRole.BANK)),
        BookingLineUi(accountId = accounts.templateLinesByRole(AccountRole.RECEIVABLES)),
    )
    PostingTemplateKey.SUPPLIER_PAYMENT -> getAccountingStrings().templateSupplierPayment to listOf(
        BookingLineUi(accountId = accounts.templateLinesByRole(AccountRole.PAYABLES)),
        BookingLineUi(accountId = accounts.templateLinesByRole(AccountRole.BANK)),
    )
}

/**
 * The label does not depend on accounts, so an empty list is passed. Every account lookup then
 * yields null, and only the label is read.
 */
fun templateLabel(key: PostingTemplateKey): String = templateLines(key, emptyList()).first

/**
 * Compares the stored role string with the enum name. The first matching account wins. With no
 * match the line keeps a null account for the user to pick.
 */
private fun List<Account>.templateLinesByRole(role: AccountRole): String? =
    firstOrNull { it.role == role.name }?.id
