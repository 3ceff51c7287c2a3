package de.jalletix.domain.accounting

import de.jalletix.data.db.JalleTixDatabase
import kotlin.time.Clock

/**
 * Seeds [db] with the default chart of accounts for a company, plus the
 * single `chart_of_accounts` row for the given [Chart] code.
 *
 * The `chart_of_accounts` row is only inserted if no row with that code
 * exists yet. The per-company accounts are only inserted if the company
 * has no `account` rows yet.
 *
 * The account rows come from CSV files loaded from the classpath via
 * [javaClass.classLoader].
 */
object ChartOfAccountsSeeder {

    enum class Chart(val code: String, val resourceName: String) {
        SKR03(code = "SKR03", resourceName = "skr03.csv"),
        SKR04(code = "SKR04", resourceName = "skr04.csv"),
    }

    /**
     * The chart row is ensured before the early return, so it exists even when the company already
     * has accounts.
     */
    fun seed(db: JalleTixDatabase, companyId: String, chart: Chart) {
        val chartRowId = ensureChartOfAccounts(db, chart)

        // If any account row already exists for this company, the seed is
        // treated as already done.
        val existing = db.accountingQueries.selectAccountsByCompany(companyId).executeAsList()
        // Returning here makes a repeated seed insert nothing, including CSV accounts added later.
        if (existing.isNotEmpty()) return

        // All seeded accounts share one creation timestamp.
        val now = Clock.System.now()
        val rows = loadCsv(chart.resourceName)
        // Ids follow "acct-<companyId>-<number>", so a number repeated in the CSV yields a
        // repeated id.
        rows.forEach { row ->
            db.accountingQueries.insertAccount(
                "acct-$companyId-${row.number}",
                companyId,
                chartRowId,
                row.number,
                row.name,
                null,
                row.accountType,
                row.euerCategory.takeIf(String::isNotBlank),
                row.role.takeIf(String::isNotBlank),
                true,
                true,
                now,
            )
        }
    }

    private fun ensureChartOfAccounts(db: JalleTixDatabase, chart: Chart): String {
        val existing = db.accountingQueries.selectChartOfAccountsByCode(chart.code).executeAsOneOrNull()
        if (existing != null) return existing.id
        // For SKR03 the id is "chart-skr03".
        val id = "chart-${chart.code.lowercase()}"
        db.accountingQueries.insertChartOfAccounts(
            id,
            chart.code,
            chart.code,
        )
        return id
    }

    /**
     * Loads the `<account_number> → automatic tax codes` mapping from the
     * seed CSV, parsed as `+`-joined tax codes. Only accounts with a
     * non-blank automatic column are included.
     */
    fun automaticTaxCodes(chart: Chart): Map<String, Set<String>> =
        loadCsv(chart.resourceName)
            .filter { it.datevAutomatic.isNotBlank() }
            .associate { row -> row.number to
                row.datevAutomatic.split('+').map(String::trim).filter(String::isNotEmpty).toSet()
            }

    /** Convenience overload accepting a chart code string ("SKR03", "SKR04"). */
    fun automaticTaxCodes(chartCode: String): Map<String, Set<String>> {
        // An unknown or differently cased code gives an empty map rather than an exception.
        val chart = Chart.entries.firstOrNull { it.code == chartCode } ?: return emptyMap()
        return automaticTaxCodes(chart)
    }

    internal fun loadCsv(resourceName: String): List<AccountCsvRow> {
        // A missing resource throws IllegalArgumentException.
        val stream = requireNotNull(javaClass.classLoader.getResourceAsStream(resourceName)) {
            "Missing chart-of-accounts resource $resourceName"
        }
        // useLines closes the stream once the lines are read.
        return stream.bufferedReader(Charsets.UTF_8).useLines { lines ->
            lines
                .drop(1) // header row
                .filter(String::isNotBlank)
                .map(::parseCsvLine)
                .toList()
        }
    }

    internal data class AccountCsvRow(
        val number: String,
        val name: String,
        val accountType: String,
        val role: String,
        val euerCategory: String,
        val datevAutomatic: String = "",
    )

    private fun parseCsvLine(line: String): AccountCsvRow {
        // Handles double-quoted fields, which can contain commas.
        val fields = ArrayList<String>()
        var idx = 0
        /**
         * Using <= lets a trailing comma produce a final empty field, e.g. "1200,Bank,ASSET,,"
         * gives ["1200","Bank","ASSET","",""].
         */
        while (idx <= line.length) {
            if (idx < line.length && line[idx] == '"') {
                val end = line.indexOf('"', idx + 1)
                fields += line.substring(idx + 1, end)
                // For "\"a,b\",c" the field is "a,b" and scanning resumes at "c".
                idx = end + 2 // skip closing quote and comma
                continue
            }
            val comma = line.indexOf(',', startIndex = idx).let { if (it == -1) line.length else it }
            fields += line.substring(idx, comma)
            idx = comma + 1
        }
        /**
         * Fewer than three fields throws IndexOutOfBoundsException. Missing later columns become
         * "".
         */
        return AccountCsvRow(
            number = fields[0],
            name = fields[1],
            accountType = fields[2],
            role = fields.getOrElse(3) { "" },
            euerCategory = fields.getOrElse(4) { "" },
            datevAutomatic = fields.getOrElse(5) { "" },
        )
    }
}
