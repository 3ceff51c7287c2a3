package de.jalletix.domain.accounting

import de.jalletix.core.ids.IdGenerator
import de.jalletix.core.money.CurrencyCode
import de.jalletix.core.money.Money
import de.jalletix.data.Account
import de.jalletix.data.SelectAccountLedgerPage
import de.jalletix.data.adapter.MoneyCentsAdapter
import de.jalletix.data.db.JalleTixDatabase
import kotlin.time.Clock

/**
 * Helpers that back the Konten module: account list with balances, per-account
 * ledger, custom labels, activation and custom-account creation. All DB access
 * is synchronous via SQLDelight.
 */
object AccountService {

    // ---- Konten list ----

    /**
     * Every account of [companyId] with its current balance and posting count.
     */
    fun accountsWithBalances(
        db: JalleTixDatabase,
        companyId: String,
        currency: CurrencyCode = CurrencyCode.EUR,
    ): List<AccountBalanceRow> =
        db.accountingQueries
            .selectAccountBalancesByCompany(companyId)
            .executeAsList()
            .map { row ->
                AccountBalanceRow(
                    account = Account(
                        id = row.id,
                        company_id = row.company_id,
                        chart_of_accounts_id = row.chart_of_accounts_id,
                        number = row.number,
                        name = row.name,
                        account_class = row.account_class,
                        account_type = row.account_type,
                        euer_category = row.euer_category,
                        role = row.role,
                        active = row.active,
                        is_system = row.is_system,
                        created_at = row.created_at,
                        custom_label = row.custom_label,
                    ),
                    balance = Money.of(MoneyCentsAdapter.decode(row.balance_cents).amount, currency),
                    postingCount = row.posting_count,
                )
            }

    // ---- Konto-Überarbeitung ----

    /**
     * Set (or clear) the freiformatives Zusatzfeld on an account.
     * @param label blank strings are stored as NULL.
     */
    fun setCustomLabel(
        db: JalleTixDatabase,
        accountId: String,
        label: String?,
    ) {
        db.accountingQueries.updateAccountCustomLabel(
            custom_label = label?.takeUnless { it.isBlank() },
            id = accountId,
        )
    }

    /**
     * Activate / deactivate an account. Deactivation is only allowed for accounts
     * with zero journal postings — throws [AccountInUseException] when
     * journal_entry_line rows reference the account.
     */
    fun setActive(
        db: JalleTixDatabase,
        accountId: String,
        active: Boolean,
    ) {
        if (!active) {
            val postingCount: Long = db.accountingQueries
                .countJournalLinesForAccount(accountId)
                .executeAsOne()
            // Any journal line blocks deactivation, so an account that was ever posted to stays
            // active.
            if (postingCount > 0) throw AccountInUseException(accountId)
            db.accountingQueries.deactivateAccount(id = accountId)
        } else {
            // Reactivation has no posting check and is always allowed.
            db.accountingQueries.activateAccount(id = accountId)
        }
    }

    /**
     * Returns `true` when [accountId] has at least one journal posting.
     */
    fun hasPostings(
        db: JalleTixDatabase,
        accountId: String,
    ): Boolean =
        db.accountingQueries
            .countJournalLinesForAccount(accountId)
            .executeAsOne() > 0

    // ---- Custom account ----

    /**
     * Create a custom account under the given chart with the given [number].
     * Requires a 4-digit number that is not yet used by another account of the
     * same company; otherwise throws [InvalidAccountNumberException].
     * System roles are not assigned to custom accounts.
     */
    fun createCustomAccount(
        db: JalleTixDatabase,
        companyId: String,
        chartOfAccountsId: String,
        number: String,
        name: String,
        accountType: String,
        euerCategory: String? = null,
    ): String {
        // String.matches needs the whole string to match, so "4900" and "0123" pass while "490",
        // "49000" and " 4900" are rejected.
        if (!number.matches(Regex("\\d{4}"))) {
            throw InvalidAccountNumberException(
                "Kontonummer muss 4-stellig sein (z. B. 4900), war '$number'"
            )
        }
        // The uniqueness check is per company, not per chart, so a number taken in another chart
        // of the same company is also rejected.
        val existing = db.accountingQueries
            .selectAccountByCompanyAndNumber(companyId, number)
            .executeAsOneOrNull()
        if (existing != null) {
            throw InvalidAccountNumberException(
                "Konto $number ist bereits vergeben (${existing.name})"
            )
        }
        // The new id is returned so the caller can refer to the account right away.
        val id = IdGenerator.newId()
        // The account class is the first digit of the number, e.g. "4900" gives class "4".
        db.accountingQueries.insertAccount(
            id = id,
            company_id = companyId,
            chart_of_accounts_id = chartOfAccountsId,
            number = number,
            name = name,
            account_class = number.take(1),
            account_type = accountType,
            euer_category = euerCategory,
            role = null,
            active = true,
            is_system = false,
            created_at = Clock.System.now(),
        )
        return id
    }

    // ---- Kontenblatt ----

    /**
     * Paginated running-balance ledger for a single account.
     *
     * The [counterpartsLabel] captures the account number/name of the opposite
     * side of the entry; when the other lines of a journal entry touch two or
     * more distinct accounts, the label shows "Diverse Konten".
     */
    fun ledgerPage(
        db: JalleTixDatabase,
        companyId: String,
        accountId: String,
        limit: Long = 100,
        offset: Long = 0,
        currency: CurrencyCode = CurrencyCode.EUR,
    ): List<LedgerRow> =
        db.accountingQueries
            .selectAccountLedgerPage(
                account_id = accountId,
                company_id = companyId,
                limit = limit,
                offset = offset,
            )
            .executeAsList()
            .map { row -> row.toLedgerRow(db, currency) }

    /**
     * Total line count, with the same company and account filter as ledgerPage, for paging; 250
     * lines with limit 100 give offsets 0, 100 and 200.
     */
    fun ledgerCount(
        db: JalleTixDatabase,
        companyId: String,
        accountId: String,
    ): Long =
        db.accountingQueries
            .countAccountLedgerLines(
                company_id = companyId,
                account_id = accountId,
            )
            .executeAsOne()

    /**
     * Only the decoded amount is kept and tagged with the caller's [currency]. Each row runs its
     * own counterpart queries.
     */
    private fun SelectAccountLedgerPage.toLedgerRow(
        db: JalleTixDatabase,
        currency: CurrencyCode,
    ): LedgerRow = LedgerRow(
        entryId = entry_id,
        bookingDate = booking_date,
        reference = reference,
        description = description,
        status = status,
        debit = debit,
        credit = credit,
        runningBalance = Money.of(MoneyCentsAdapter.decode(running_balance_cents).amount, currency),
        counterparts = counterpartsLabel(db, entry_id, line_id),
    )

    private fun counterpartsLabel(
        db: JalleTixDatabase,
        entryId: String,
        thisLineId: String,
    ): String {
        // Every line of the entry except the one shown in this ledger row counts as the opposite
        // side.
        val otherLines = db.accountingQueries.selectLinesByEntry(entryId).executeAsList()
            .filter { it.id != thisLineId }
        // An entry with no other lines has no counterpart, shown as a dash.
        if (otherLines.isEmpty()) return "—"
        // Several other lines on the same account collapse to one, so such an entry still shows
        // that account's number and name.
        val distinctAccounts = otherLines.map { line ->
            db.accountingQueries.selectAccountById(line.account_id).executeAsOne()
        }.distinctBy { it.id }
        // Two or more distinct counterpart accounts are summarised rather than listed.
        return if (distinctAccounts.size == 1) {
            val account = distinctAccounts[0]
            "${account.number} ${account.name}"
        } else {
            "Diverse Konten"
        }
    }
}
