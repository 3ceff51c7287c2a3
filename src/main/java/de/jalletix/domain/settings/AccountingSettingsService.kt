/*
 * Loads and saves the accounting part of a company's settings, which is spread over the company
 * row, the settings row and the tax settings. save validates the input against the companion lists
 * and, once journal entries exist, against the frozen fields. It then diffs the new values against
 * load() and, if anything changed, writes every store plus one audit entry in a single transaction
 * and refreshes the session afterwards. A chart change also runs switchChart inside that
 * transaction, which uses raw SQL through the session's driver to move account references over to
 * the newly seeded chart.
 */
package de.jalletix.domain.settings

import app.cash.sqldelight.db.SqlDriver

import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.AppClock
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.domain.RawSql
import de.jalletix.domain.accounting.ChartOfAccountsSeeder
import de.jalletix.domain.audit.AuditLog
import de.jalletix.domain.audit.AuditOperation
import de.jalletix.domain.company.CompanySettingsRepository
import de.jalletix.domain.session.CompanySession
import de.jalletix.domain.tax.TaxSettingsRepository

import kotlin.time.Instant

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The accounting section of company settings: chart of accounts, mode of
 * profit determination, VAT basis, UStVA interval, fiscal-year start, tax
 * adviser and DATEV details.
 *
 * The chart of accounts, the mode of profit determination and the
 * fiscal-year start month are frozen once the first journal entry exists.
 * Before that, a chart switch re-seeds the chart and repoints account
 * references by role.
 */
class AccountingSettingsService(
    private val session: CompanySession,
    private val clock: AppClock
) {

    /** True once any journal entry exists for the company. */
    fun isLocked(): Boolean =
        session.requireDb().companyQueries.countJournalEntriesForCompany(session.requireCompanyId())
            .executeAsOne() > 0L

    /**
     * Merges three sources into one value; fields that are missing fall back to defaults instead
     * of failing.
     */
    fun load(): AccountingSettings {
        val db = session.requireDb()
        val id = session.requireCompanyId()
        val company = CompanySettingsRepository.getCompany(db, id)
        // The settings row may be absent, so with no row the start month becomes 1 and the UStVA
        // interval becomes "MONTHLY".
        val settings = CompanySettingsRepository.getSettings(db, id)
        val tax = TaxSettingsRepository.load(db, id)
        return AccountingSettings(
            chartOfAccounts = company.chart_of_accounts,
            accountingMode = company.accounting_mode,
            vatPeriodBasis = company.vat_period_basis,
            fiscalYearStartMonth = (settings?.fiscal_year_start_month ?: 1L).toInt(),
            kleinunternehmer = company.kleinunternehmer,
            // Falls back to the new-company default when no interval is stored.
            ustvaInterval = settings?.ustva_interval ?: "MONTHLY",
            taxAdviserName = company.tax_adviser_name.orEmpty(),
            taxAdviserEmail = company.tax_adviser_email.orEmpty(),
            datevConsultantNumber = company.datev_consultant_number.orEmpty(),
            datevClientNumber = company.datev_client_number.orEmpty(),
            locked = isLocked(),
            dauerfristverlaengerung = tax.dauerfristverlaengerung,
            datevFestschreibung = tax.datevFestschreibung
        )
    }

    /** Validates and persists the accounting section and records the changes in the audit log. */
    @Suppress("CyclomaticComplexMethod")
    fun save(new: AccountingSettings): Outcome<Unit> {
        val open = session.requireOpen()
        val db = open.database
        // The stored state is read before validation because the lock checks and the later diff
        // both compare against it.
        val old = load()

        // Values must match the companion lists exactly, so "skr03" or "Monthly" are rejected.
        if (new.chartOfAccounts !in CHARTS) {
            return saveFail("Unbekannter Kontenrahmen.")
        }
        if (new.accountingMode !in MODES) {
            return saveFail("Unbekannte Gewinnermittlung.")
        }
        if (new.vatPeriodBasis !in BASES) {
            return saveFail("Unbekannte Versteuerungsart.")
        }
        if (new.ustvaInterval !in INTERVALS) {
            return saveFail("Unbekannter UStVA-Zeitraum.")
        }
        if (new.fiscalYearStartMonth !in 1..12) {
            return saveFail("Der Geschäftsjahresbeginn muss ein Monat zwischen 1 und 12 sein.")
        }

        // Only the chart, the mode and the start month are frozen; VAT basis, Kleinunternehmer
        // flag, interval, adviser and DATEV fields stay editable after the first posting.
        if (old.locked && new.chartOfAccounts != old.chartOfAccounts) {
            return saveFail(
                "Der Kontenrahmen kann nach der ersten Buchung nicht mehr geändert werden."
            )
        }
        if (old.locked && new.accountingMode != old.accountingMode) {
            return saveFail(
                "Die Gewinnermittlung (EÜR/Bilanz) kann nach der ersten Buchung nicht mehr " +
                    "gewechselt werden, sonst ändern sich die Ergebnisse vergangener Zeiträume."
            )
        }
        if (old.locked && new.fiscalYearStartMonth != old.fiscalYearStartMonth) {
            return saveFail(
                "Das Geschäftsjahr kann nach der ersten Buchung nicht mehr verschoben werden."
            )
        }

        // A linked map keeps insertion order, so the audit metadata lists keys in the order of the
        // diff calls below.
        val changes = linkedMapOf<String, Pair<String, String>>()

        // Compares with equals and records both sides as text, so a null becomes "null".
        fun diff(key: String, a: Any?, b: Any?) {
            if (a != b) changes[key] = a.toString() to b.toString()
        }

        diff("chart_of_accounts", old.chartOfAccounts, new.chartOfAccounts)
        diff("accounting_mode", old.accountingMode, new.accountingMode)
        diff("vat_period_basis", old.vatPeriodBasis, new.vatPeriodBasis)
        diff("fiscal_year_start_month", old.fiscalYearStartMonth, new.fiscalYearStartMonth)
        diff("kleinunternehmer", old.kleinunternehmer, new.kleinunternehmer)
        diff("ustva_interval", old.ustvaInterval, new.ustvaInterval)
        // Text fields are trimmed before comparing, so changing a stored "Meyer" to " Meyer "
        // records no change, and neither does changing "" to "   ".
        diff("tax_adviser_name", old.taxAdviserName, new.taxAdviserName.trim())
        diff("tax_adviser_email", old.taxAdviserEmail, new.taxAdviserEmail.trim())
        diff(
            "datev_consultant_number",
            old.datevConsultantNumber,
            new.datevConsultantNumber.trim()
        )
        diff("datev_client_number", old.datevClientNumber, new.datevClientNumber.trim())
        diff("dauerfristverlaengerung", old.dauerfristverlaengerung, new.dauerfristverlaengerung)
        diff("datev_festschreibung", old.datevFestschreibung, new.datevFestschreibung)
        // With nothing changed, nothing is written, audited or refreshed.
        if (changes.isEmpty()) return Outcome.success(Unit)

        val now = clock.now()
        val companyId = open.companyId
        // All writes share one transaction, so a failure part way through leaves none of them in
        // place.
        db.transaction {
            val company = CompanySettingsRepository.getCompany(db, companyId)
            writeCompany(
                db, company.copy(
                    accounting_mode = new.accountingMode,
                    kleinunternehmer = new.kleinunternehmer,
                    vat_period_basis = new.vatPeriodBasis,
                    tax_adviser_name = new.taxAdviserName.blankToNull(),
                    tax_adviser_email = new.taxAdviserEmail.blankToNull(),
                    datev_consultant_number = new.datevConsultantNumber.blankToNull(),
                    datev_client_number = new.datevClientNumber.blankToNull()
                ), now
            )
            // The chart column is rewritten with the stored chart here; only switchChart sets the
            // new chart code.
            db.companyQueries.updateCompanyChartAndMode(
                chart_of_accounts = company.chart_of_accounts,
                accounting_mode = new.accountingMode,
                updated_at = now,
                id = companyId
            )
            // This is reached only while unlocked, because the lock check above rejects chart
            // changes after the first posting.
            if (new.chartOfAccounts != old.chartOfAccounts) {
                switchChart(db, companyId, ChartOfAccountsSeeder.Chart.valueOf(new.chartOfAccounts), now)
            }
            // The tax settings are reloaded inside the transaction and only the two flags are
            // replaced, so their other fields stay as stored.
            TaxSettingsRepository.save(
                db, companyId,
                TaxSettingsRepository.load(db, companyId).copy(
                    dauerfristverlaengerung = new.dauerfristverlaengerung,
                    datevFestschreibung = new.datevFestschreibung
                )
            )
            // The upsert takes every settings column, so the stored backup and language values are
            // passed back unchanged, with defaults used when no row exists yet.
            val ss = CompanySettingsRepository.getSettings(db, companyId)
            CompanySettingsRepository.upsertSettings(
                db, companyId,
                fiscalYearStartMonth = new.fiscalYearStartMonth.toLong(),
                ustvaInterval = new.ustvaInterval,
                backupOnClose = ss?.backup_on_close ?: true,
                backupInterval = ss?.backup_interval ?: "DAILY",
                backupFolder = ss?.backup_folder,
                backupRetentionCount = ss?.backup_retention_count ?: 10,
                language = ss?.language ?: "de",
                now = now
            )
            // Metadata is one JSON object, e.g. {"area":"accounting","ustva_interval":"MONTHLY ->
            // QUARTERLY"}.
            AuditLog.append(
                db, companyId, "local", "COMPANY", companyId,
                AuditOperation.CHANGE_COMPANY_TAX_SETTINGS,
                now = now,
                metadataJson = buildJsonObject {
                    put("area", "accounting")
                    changes.forEach { (k, v) -> put(k, "${v.first} -> ${v.second}") }
                }.toString()
            )
        }
        // Runs only after the transaction block returns, so the session reloads the committed
        // state.
        session.refresh()
        return Outcome.success(Unit)
    }

    /**
     * Replaces the chart of accounts before the first posting: references to
     * the company's accounts are pre-renamed `old:<id>`, the old accounts are
     * deleted and the new chart is seeded. Marked references are then
     * repointed to the new account with the same role; the rest are cleared.
     */
    private fun switchChart(
        db: JalleTixDatabase,
        companyId: String,
        chart: ChartOfAccountsSeeder.Chart,
        now: Instant
    ) {
        // The raw UPDATE and DELETE statements below need the driver, not the generated queries.
        val driver = session.requireOpen().driver ?: error("no driver")
        // The old accounts are captured before deletion because their roles are needed to find
        // replacements later.
        val old = db.accountingQueries.selectAccountsByCompany(companyId).executeAsList()
        val refs = referenceColumns(driver)
        // Only values starting with this company's account prefix are marked, e.g. "acct-c1-1200"
        // becomes "old:acct-c1-1200". After the delete the marker still holds the old id, so it
        // can be matched afterwards.
        refs.forEach { (table, column) ->
            exec(
                driver,
                "UPDATE \"$table\" SET \"$column\" = 'old:' || \"$column\" " +
                    "WHERE \"$column\" LIKE 'acct-' || ? || '-%'",
                companyId
            )
        }
        exec(driver, "DELETE FROM account WHERE company_id = ?", companyId)
        ChartOfAccountsSeeder.seed(db, companyId, chart)
        // Accounts without a role cannot be targets; if two new accounts share a role, associateBy
        // keeps the last one.
        val byRole = db.accountingQueries.selectAccountsByCompany(companyId).executeAsList()
            .filter { it.role != null }
            .associateBy { it.role }
        // If old account X had role R and the new chart has Y with role R, every "old:X" becomes
        // Y. If no role matches, the marker stays.
        old.forEach { account ->
            val target = account.role?.let { byRole[it]?.id }
            refs.forEach { (table, column) ->
                // References without a matching role keep the marker and are cleared below.
                if (target != null) {
                    exec(driver, "UPDATE \"$table\" SET \"$column\" = ? WHERE \"$column\" = ?", target, "old:${account.id}")
                }
            }
        }
        // Any reference still marked had no counterpart in the new chart and is set to NULL.
        refs.forEach { (table, column) ->
            exec(driver, "UPDATE \"$table\" SET \"$column\" = NULL WHERE \"$column\" LIKE 'old:%'")
        }
        // Stores the chart's code and the timestamp as text in the same call.
        exec(
            driver, "UPDATE company SET chart_of_accounts = ?, updated_at = ? WHERE id = ?",
            chart.code, now.toString(), companyId
        )
    }

    /**
     * Every account reference column (`account_id` or `*_account_id`) in the
     * user tables other than `account` and `journal_entry_line`, derived from
     * the live schema. `bank_account_id` is excluded.
     */
    private fun referenceColumns(driver: SqlDriver): List<Pair<String, String>> =
        RawSql.userTables(driver)
            .filter { it != "account" && it != "journal_entry_line" }
            .flatMap { table ->
                RawSql.columns(driver, table)
                    .filter { (it == "account_id" || it.endsWith("_account_id")) && it != "bank_account_id" }
                    .map { table to it }
            }

    /**
     * Binds each argument as a string at its zero-based position; calls without arguments bind
     * nothing.
     */
    private fun exec(driver: SqlDriver, sql: String, vararg args: String) {
        driver.execute(null, sql, args.size) {
            args.forEachIndexed { index, arg -> bindString(index, arg) }
        }
    }

    companion object {
        /**
         * These lists are the only values save accepts for the four choice fields.
         */
        val CHARTS: List<String> = listOf("SKR03", "SKR04")
        val MODES: List<String> = listOf("EUER", "BILANZ")
        val BASES: List<String> = listOf("SOLL", "IST")
        val INTERVALS: List<String> = listOf("MONTHLY", "QUARTERLY", "YEARLY")

        /**
         * Trims first, so "  " is stored as null and " a " as "a".
         */
        private fun String.blankToNull(): String? = trim().ifBlank { null }

        /**
         * Every validation failure uses the same message and action and reports that nothing was
         * saved; only why differs.
         */
        private fun saveFail(why: String): Outcome<Unit> = Outcome.failure(
            AppError(
                what = "Die Einstellungen wurden nicht gespeichert.",
                why = why,
                action = "Bitte die Eingaben prüfen.",
                dataSaved = false
            )
        )
    }
}
