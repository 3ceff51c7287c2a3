package de.jalletix.domain.reporting

/**
 * Semikolon-getrennter CSV-Export — tolerant gegenüber deutschen
 * Excel-Defaults (UTF-8-BOM, CRLF, `;`).
 *
 * Zellen, die eine Tabellenkalkulation sonst als Formel ausführt
 * (`=HYPERLINK(...)`), werden mit führendem Apostroph entschärft
 * (OWASP CSV Injection). Negative Beträge bleiben unangetastet.
 */
object ReportCsv {

    /** Zeichen, mit denen eine Tabellenkalkulation eine Zelle ausführt. */
    private const val FORMULA_START = "=+-@\t\r"

    /** Zahlbeträge im deutschen Format, auch mit führendem Minus, werden nicht entschärft. */
    private val NUMBER = Regex("^-?[0-9.]*[0-9](,[0-9]+)?$")

    /**
     * Every row ends with CRLF, so an empty list yields only the BOM plus one CRLF.
     */
    fun build(rows: List<List<String>>): String = "\ufeff" +
        rows.joinToString("\r\n", postfix = "\r\n") { row -> row.joinToString(";") { escape(it) } }

    private fun escape(cell: String): String {
        // A leading formula sign gets an apostrophe unless the whole cell is a German amount, so
        // "=1+1" becomes "'=1+1" while "-12,50" stays unchanged.
        val safe = if (cell.isNotEmpty() && cell[0] in FORMULA_START && !NUMBER.matches(cell)) "'$cell" else cell
        // Quoting runs after the apostrophe so the prefix stays inside the quotes.
        return if (safe.any { it == ';' || it == '"' || it == '\n' || it == '\r' }) {
            "\"" + safe.replace("\"", "\"\"") + "\""
        } else {
            safe
        }
    }
}
