/*
 * Manages a company's bank accounts: listing them with balances and counts, creating and editing
 * them, switching them active or inactive, and choosing or creating the ledger account each one
 * posts through. Every query goes through the session getters, so the session's current database
 * and company are read again on each use. create and update validate first. They then do all their
 * writes in one TransactionRunner.runAtomic block: the account row, any new ledger account, the
 * opening-balance journal entry and the audit record. Opening entries are tagged with source type
 * "BANK_ACCOUNT_OPENING" and the bank account id, which is how update finds them again to reverse
 * them.
 */
package de.jalletix.domain.banking

import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.IdGenerator
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.core.money.Money
import de.jalletix.core.validation.BicValidator
import de.jalletix.core.validation.IbanValidator
import de.jalletix.data.Bank_account
import de.jalletix.data.adapter.MoneyCentsAdapter
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.tx.TransactionRunner
import de.jalletix.domain.accounting.AccountRole
import de.jalletix.domain.accounting.AccountingEngine
import de.jalletix.domain.accounting.JournalService
import de.jalletix.domain.audit.AuditLog
import de.jalletix.domain.audit.AuditOperation
import de.jalletix.domain.session.CompanySession
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** Source marker for opening-balance entries. */
internal const val OPENING_SOURCE = "BANK_ACCOUNT_OPENING"

/**
 * Builds an AppError for this package; dataSaved defaults to true, but every call in this file
 * passes false.
 */
internal fun bankError(
    what: String,
    why: String,
    action: String,
    dataSaved: Boolean = true,
    details: String? = null,
): AppError = de.jalletix.core.error.AppError(
    what = what,
    why = why,
    action = action,
    dataSaved = dataSaved,
    details = details,
)

/**
 * Takes the calendar date of the clock's instant in the system default time zone, so the same
 * instant can give different dates in different zones.
 */
internal fun AppClock.todayLocal(): LocalDate =
    now().toLocalDateTime(TimeZone.currentSystemDefault()).date

/**
 * Bank accounts and their ledger accounts.
 *
 * A bank account created without a selected ledger account gets one: the first uses the
 * chart's BANK-role account, every further one a new asset account at the next free
 * number in steps of 10 above it.
 *
 * Each account carries its opening balance, which is posted as an opening booking.
 */
class BankAccountService(
    private val session: CompanySession,
    private val clock: AppClock = SystemAppClock,
) {
    /**
     * A getter, not a stored field: every access asks the session again.
     */
    private val db: JalleTixDatabase
        get() = session.requireDb()
    private val companyId: String
        get() = session.requireCompanyId()

    /**
     * Active accounts only unless includeInactive is set; this default also decides which accounts
     * totalBalance sums.
     */
    fun list(includeInactive: Boolean = false): List<BankAccountView> {
        val accounts = if (includeInactive) db.bankingQueries.selectAllBankAccountsByCompany(companyId).executeAsList()
        else db.bankingQueries.selectBankAccountsByCompany(companyId).executeAsList()
        // Balance figures come from one aggregate query and are keyed by bank account id, so each
        // account is matched without another query.
        val figures = db.bankingQueries.selectBankBalancesByCompany(companyId).executeAsList()
            .associateBy { it.bank_account_id }
        return accounts.map { account ->
            val ledger = account.ledger_account_id?.let { db.accountingQueries.selectAccountById(it).executeAsOneOrNull() }
            val figure = figures[account.id]
            // With no figure row the balance falls back to the opening balance and both counts are
            // 0; ledgerBalance is null whenever the ledger lookup gave null.
            BankAccountView(
                account = account,
                ledgerNumber = ledger?.number,
                ledgerName = ledger?.name,
                balance = figure?.let { MoneyCentsAdapter.decode(it.balance_cents) } ?: account.opening_balance_cents,
                ledgerBalance = ledger?.let { JournalService.accountLedgerBalance(db, companyId, it.id) },
                transactionCount = figure?.tx_count ?: 0L,
                openCount = figure?.open_count ?: 0L,
            )
        }
    }

    /**
     * Looks up by id alone and gives null when no row matches.
     */
    fun find(id: String): Bank_account? =
        db.bankingQueries.selectBankAccountById(id).executeAsOneOrNull()

    /** Sum of all active accounts. */
    fun totalBalance(): Money = list().fold(Money.zero()) { acc, view -> acc + view.balance }

    /** Active asset accounts sharing the number prefix of the chart's BANK-role account. */
    fun ledgerOptions(): List<LedgerAccountOption> {
        // Takes the first account with the BANK role; with none there are no options at all.
        val bankClass = db.accountingQueries.selectAccountsByRole(companyId, AccountRole.BANK.name)
            .executeAsList().firstOrNull() ?: return emptyList()
        // Uses the first two characters as the prefix. For example, BANK account "1200" gives
        // "12", so "1210" and "1220" qualify.
        val prefix = bankClass.number.take(2)
        return db.accountingQueries.selectAccountsByCompany(companyId).executeAsList()
            .filter { it.active && it.account_type == "ASSET" && it.number.startsWith(prefix) }
            .map { LedgerAccountOption(it.id, it.number, it.name) }
    }

    /**
     * Creates a bank account, creating its ledger account when none was selected, and
     * posts the opening balance. Atomic — the account without its opening balance is
     * never visible.
     */
    fun create(input: BankAccountInput, profile: String = "local"): Outcome<Bank_account> {
        // The Failure from validate is returned unchanged, before anything is written.
        val invalid = validate(input, existingId = null)
        if (invalid is Outcome.Failure) return invalid
        // Stored in the same normalized form that the duplicate-IBAN check in validate searches
        // for.
        val iban = IbanValidator.normalize(input.iban)
        // One timestamp is shared by created_at and the audit record.
        val now = clock.now()
        return try {
            val account = TransactionRunner.runAtomic(db) {
                // A selected ledger account is used as given; otherwise allocateLedgerAccount may
                // insert a new account inside this same transaction.
                val ledgerId = input.ledgerAccountId ?: allocateLedgerAccount(input.name)
                val id = IdGenerator.newId()
                // Currency is fixed to EUR. Blank bank name and BIC become null, and the BIC loses
                // its spaces and is uppercased, so "deut de ff" is stored as "DEUTDEFF".
                db.bankingQueries.insertBankAccount(
                    id = id,
                    company_id = companyId,
                    name = input.name.trim(),
                    bank_name = input.bankName?.trim()?.ifBlank { null },
                    iban = iban,
                    bic = input.bic?.replace(" ", "")?.uppercase()?.ifBlank { null },
                    currency = "EUR",
                    opening_balance_cents = input.openingBalance,
                    opening_balance_date = input.openingBalanceDate,
                    ledger_account_id = ledgerId,
                    active = true,
                    created_at = now,
                )
                // Null for a zero opening balance, which leaves the audit metadata null.
                val entryId = postOpeningBalance(id, input, ledgerId, profile)
                AuditLog.append(db, companyId, profile, "BANK_ACCOUNT", id,
                    AuditOperation.CREATE_BANK_ACCOUNT, now,
                    metadataJson = entryId?.let { """{"openingEntryId":"$it"}""" })
                // The reloaded row is the result of the transaction block and becomes the success
                // value.
                db.bankingQueries.selectBankAccountById(id).executeAsOne()
            }
            Outcome.success(account)
        } catch (e: RuntimeException) {
            // Any RuntimeException from the block, including error() calls in
            // allocateLedgerAccount, becomes a failure carrying its message and toString as
            // details.
            Outcome.failure(bankError("Bankkonto konnte nicht angelegt werden.", e.message ?: "Unbekannter Fehler.",
                "Eingaben prüfen und erneut versuchen.", false, e.toString()))
        }
    }

    /**
     * Edits a bank account. Changing the opening data replaces the opening booking —
     * the old one is reversed, never edited — and is written to the audit log.
     */
    fun update(id: String, input: BankAccountInput, profile: String = "local"): Outcome<Bank_account> {
        val existing = find(id)
            ?: return Outcome.failure(bankError("Bankkonto nicht gefunden.", "Das Konto existiert nicht mehr.",
                "Liste neu laden.", false))
        // Passing the own id lets the account keep its IBAN without counting as a duplicate.
        val invalid = validate(input, existingId = id)
        if (invalid is Outcome.Failure) return invalid
        val now = clock.now()
        // A null ledgerAccountId keeps the current link, so an edit cannot clear it.
        val ledgerId = input.ledgerAccountId ?: existing.ledger_account_id
        return try {
            TransactionRunner.runAtomic(db) {
                db.bankingQueries.updateBankAccount(
                    name = input.name.trim(),
                    bank_name = input.bankName?.trim()?.ifBlank { null },
                    iban = IbanValidator.normalize(input.iban),
                    bic = input.bic?.replace(" ", "")?.uppercase()?.ifBlank { null },
                    opening_balance_cents = input.openingBalance,
                    opening_balance_date = input.openingBalanceDate,
                    ledger_account_id = ledgerId,
                    id = id,
                )
                // Only amount, date or ledger changes count. A pure rename updates the row but
                // writes no reversal, no new booking and no audit record.
                val openingChanged = existing.opening_balance_cents != input.openingBalance ||
                    existing.opening_balance_date != input.openingBalanceDate ||
                    existing.ledger_account_id != ledgerId
                if (openingChanged) {
                    // Reverses every final opening entry of this account that is not itself a
                    // reversal, dated on the new opening date, before the replacement is posted.
                    JournalService.journalEntriesForSource(db, "BANK_ACCOUNT_OPENING", id)
                        .filter { it.status == "FINAL" && it.reverses_entry_id == null }
                        .forEach { old ->
                            JournalService.reverse(db, companyId, old.id, profile,
                                reversalDate = input.openingBalanceDate, now = now,
                                reason = "Eröffnungssaldo geändert")
                        }
                    // The replacement entry is null when the new balance is zero, so the old
                    // booking is then only reversed.
                    val entryId = postOpeningBalance(id, input, ledgerId, profile)
                    AuditLog.append(db, companyId, profile, "BANK_ACCOUNT", id,
                        AuditOperation.UPDATE_BANK_ACCOUNT, now,
                        metadataJson = """{"openingBalance":"${input.openingBalance.amount.toPlainString()}","openingEntryId":${entryId?.let { "\"$it\"" } ?: null}}""")
                }
            }
            Outcome.success(find(id)!!)
        } catch (e: RuntimeException) {
            Outcome.failure(bankError("Bankkonto konnte nicht gespeichert werden.", e.message ?: "Unbekannter Fehler.",
                "Eingaben prüfen und erneut versuchen.", false, e.toString()))
        }
    }

    /**
     * Writes the flag directly, with no validation, transaction or audit record.
     */
    fun setActive(id: String, active: Boolean) {
        db.bankingQueries.setBankAccountActive(active, id)
    }

    /** Posts and finalizes the opening booking. Returns null for a zero balance. */
    private fun postOpeningBalance(bankAccountId: String, input: BankAccountInput, ledgerId: String?, profile: String): String? {
        // A zero balance posts nothing and returns null.
        if (input.openingBalance.isZero) return null
        // Lines with the BANK role are pointed at this account's own ledger account, so the amount
        // lands there and not on the chart's generic bank account; with no ledgerId they keep the
        // role.
        val lines = AccountingEngine.bankOpeningBalance(input.openingBalance).map { line ->
            if (line.accountRole == de.jalletix.domain.accounting.AccountRole.BANK && ledgerId != null)
                line.copy(accountRole = null, accountId = ledgerId) else line
        }
        // Returns the id of the finalized entry; the source type and id link it to the bank
        // account for later reversal in update.
        return JournalService.postAndFinalize(db, companyId, bookingDate = input.openingBalanceDate,
            documentDate = input.openingBalanceDate, description = "Eröffnungssaldo Bankkonto ${input.name.trim()}",
            lines = lines, profile = profile, now = clock.now(),
            sourceEntityType = "BANK_ACCOUNT_OPENING", sourceEntityId = bankAccountId)
    }

    /**
     * Checks run in order and the first failure wins: name, IBAN, BIC, then duplicate IBAN. The
     * database is only queried once the format checks pass.
     */
    private fun validate(input: BankAccountInput, existingId: String?): Outcome<Unit> = when {
        input.name.isBlank() -> Outcome.failure(bankError("Name fehlt.", "Ein Bankkonto braucht eine Bezeichnung.",
            "Bezeichnung eingeben, z. B. \"Geschäftskonto\".", false))
        input.iban.isBlank() || !IbanValidator.isValid(input.iban) -> Outcome.failure(bankError(
            "IBAN ungültig.", "Die Prüfziffer der IBAN stimmt nicht oder das Format ist falsch.",
            "IBAN prüfen (z. B. DE12 3456 …).", false))
        // An empty or whitespace-only BIC is allowed; a non-empty one is checked after trimming
        // only.
        input.bic?.trim().orEmpty().let { bic -> bic.isNotEmpty() && !BicValidator.isValid(bic) } -> Outcome.failure(bankError(
            "BIC ungültig.", "Eine BIC hat 8 oder 11 Zeichen.", "BIC prüfen oder das Feld leer lassen.", false))
        else -> {
            val duplicate = db.bankingQueries.selectBankAccountByIban(companyId, IbanValidator.normalize(input.iban))
                .executeAsOneOrNull()
            // On create existingId is null, so any match within the company fails.
            if (duplicate != null && duplicate.id != existingId)
                Outcome.failure(bankError("Konto existiert bereits.", "Ein Bankkonto mit dieser IBAN ist schon angelegt (\"${duplicate.name}\").",
                    "Vorhandenes Konto verwenden.", false))
            else Outcome.success(Unit)
        }
    }

    /**
     * Allocates a ledger account for a new bank account. The BANK-role account is used
     * while no bank account maps to it; otherwise a new account is created at the next
     * free number in steps of 10 above it.
     */
    private fun allocateLedgerAccount(bankName: String): String {
        // error() throws IllegalStateException, which create catches and reports as a failure.
        val bankClass = db.accountingQueries.selectAccountsByRole(companyId, AccountRole.BANK.name)
            .executeAsList().firstOrNull()
            ?: error("Kein Bankkonto im Kontenrahmen (Rolle BANK) gefunden")
        // The first bank account to need a ledger account gets the BANK-role account itself.
        if (db.bankingQueries.countBankAccountsByLedger(companyId, bankClass.id).executeAsOne() == 0L) {
            return bankClass.id
        }
        var number = bankClass.number.toIntOrNull()
            ?: error("Kontonummer ${bankClass.number} ist nicht numerisch")
        // Includes every account number of the company, inactive ones too, so no number is reused.
        val used = db.accountingQueries.selectAccountsByCompany(companyId).executeAsList().map { it.number }.toSet()
        // Always moves at least one step. With BANK account 1200 and 1210 already used, the loop
        // stops at 1220.
        do { number += ACCOUNT_NUMBER_STEP } while (used.contains(number.toString()))
        val id = IdGenerator.newId()
        // The new account copies chart, class and EÜR category from the BANK-role account, but has
        // no role and is not a system account.
        db.accountingQueries.insertAccount(
            id = id,
            company_id = companyId,
            chart_of_accounts_id = bankClass.chart_of_accounts_id,
            number = number.toString(),
            name = "Bank – ${bankName.trim()}",
            account_class = bankClass.account_class,
            account_type = "ASSET",
            euer_category = bankClass.euer_category,
            role = null,
            active = true,
            is_system = false,
            created_at = clock.now(),
        )
        return id
    }

    companion object {
        private const val ACCOUNT_NUMBER_STEP = 10
    }
}
