package de.jalletix.bankimport

/** Splits delimited text into rows and cells, with quoted cells as in RFC 4180. */
object CsvReader {

    private val CANDIDATES = listOf(';', ',', '\t', '|')

    /**
     * Quoted cells may hold the delimiter, line breaks and doubled quotes. Empty lines stay as
     * rows with one empty cell, except the break that ends the text.
     */
    fun read(text: String, delimiter: Char): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        val cell = StringBuilder()
        var quoted = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (quoted) {
                if (c == '"') {
                    if (i + 1 < text.length && text[i + 1] == '"') {
                        cell.append('"')
                        i++
                    } else {
                        quoted = false
                    }
                } else {
                    cell.append(c)
                }
            } else when (c) {
                // A quote opens a quoted cell only at the cell's start; elsewhere it is text.
                '"' -> if (cell.isEmpty()) quoted = true else cell.append(c)
                delimiter -> {
                    row.add(cell.toString())
                    cell.setLength(0)
                }
                '\r', '\n' -> {
                    if (c == '\r' && i + 1 < text.length && text[i + 1] == '\n') i++
                    row.add(cell.toString())
                    cell.setLength(0)
                    rows.add(row)
                    row = mutableListOf()
                }
                else -> cell.append(c)
            }
            i++
        }
        if (cell.isNotEmpty() || row.isNotEmpty()) {
            row.add(cell.toString())
            rows.add(row)
        }
        return rows
    }

    /**
     * The candidate that splits the first lines into the same number of cells most often, more
     * than one cell each; ';' when none does.
     */
    fun detectDelimiter(text: String): Char {
        var best = ';'
        var bestScore = 0
        for (candidate in CANDIDATES) {
            val widths = read(text.take(20_000), candidate).take(30).map { it.size }.filter { it > 1 }
            val score = widths.groupingBy { it }.eachCount().maxOfOrNull { it.value } ?: 0
            if (score > bestScore) {
                bestScore = score
                best = candidate
            }
        }
        return best
    }
}
