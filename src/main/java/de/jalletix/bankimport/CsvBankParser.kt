/*
 * Turns bank CSV exports into parsed transactions. The analysis step decodes the bytes and strips
 * a leading BOM, then scores each candidate delimiter by how many cells look like known headers.
 * It then finds the header row, maps columns from the folded header names and samples up to SAMPLE
 * data rows to guess the date format and the decimal separator. The parse step walks the rows
 * after the header with that dialect and mapping, and records rows without a date or amount as
 * skipped with a reason. classify is shared by delimiter detection, header detection and column
 * mapping, so any change to it affects all three.
 */
package de.jalletix.bankimport

import de.jalletix.core.money.Decimal
import de.jalletix.model.bank.BankFileFormat
import de.jalletix.model.bank.CsvColumnMapping
import de.jalletix.model.bank.CsvDateFormat
import de.jalletix.model.bank.CsvDecimalSeparator
import de.jalletix.model.bank.CsvDialect
import de.jalletix.model.bank.ParsedBankFile
import de.jalletix.model.bank.ParsedBankTransaction
import de.jalletix.model.bank.ParsedStatement

import kotlinx.datetime.LocalDate

/**
 * CSV-Bankauszug-Parser:
 * Trennzeichen-Erkennung, Spaltenzuordnung per Überschrift,
 * Bank-Profile (Sparkasse, ING, N26, Commerzbank, Deutsche Bank,
 * Volksbank), Soll/Haben-Vorzeichen und die Auftrennung
 * „Auftraggeber: … Buchungstext: …" im Verwendungszweck.
 */
object CsvBankParser {
    /** Analysiert Rohbytes: Encoding erkennen, Trennzeichen, Überschrift, Spalten. */
    fun analyze(bytes: ByteArray): CsvAnalysis {
        val decoded: DecodedText = TextDecoding.detectAndDecode(bytes)
        // The detected encoding is passed on so that the dialect can record it in normalized form
        // for a later parse(bytes, dialect, mapping).
        return analyzeText(decoded.text, decoded.encoding)
    }

    /** Wie [analyze], aber auf bereits dekodiertem Text. */
    fun analyzeText(text: String, encoding: String = "UTF-8"): CsvAnalysis {
        // The BOM is removed before delimiter and header detection so that the first header cell
        // reaches fold and classify without it.
        val cleaned: String = text.removePrefix("\uFEFF")
        val delimiter: Char = detectDelimiter(cleaned)
        val rows: List<List<String>> = CsvReader.read(cleaned, delimiter)

        // A null header row means no header was recognized: placeholder names are used and every
        // row, including the first, counts as data.
        val headerRow: Int? = detectHeaderRow(rows)
        val hasHeader: Boolean = headerRow != null
        val headers: List<String> =
            if (hasHeader) rows[headerRow!!].map(String::trim) else placeholderHeaders(rows)
        // Dropping up to and including the header row also discards any preamble lines above it.
        val dataRows: List<List<String>> = if (hasHeader) rows.drop(headerRow!! + 1) else rows

        val mapping: CsvColumnMapping = guessMapping(headers, dataRows)
        // Dates are sampled only from the booking-date column of the first SAMPLE data rows; with
        // no such column the sample list is empty.
        val dateSamples: List<String> = dataRows.take(SAMPLE).mapNotNull { row ->
            mapping.bookingDate?.let { row.getOrNull(it) }
        }
        // DD_MM_YYYY is the fallback whenever the guess yields null.
        val dateFormat: CsvDateFormat = ParseSupport.guessDateFormat(dateSamples) ?: CsvDateFormat.DD_MM_YYYY
        // All money columns are sampled together, so a file with separate debit and credit columns
        // still gets a separator guess.
        val moneyColumns: List<Int> = listOfNotNull(mapping.amount, mapping.debit, mapping.credit)
        val moneySamples: List<String> = dataRows.take(SAMPLE).flatMap { row ->
            moneyColumns.mapNotNull { c -> row.getOrNull(c) }
        }
        val decimalSeparator: CsvDecimalSeparator = ParseSupport.guessDecimalSeparator(moneySamples)

        val dialect = CsvDialect(
            delimiter = delimiter,
            encoding = TextDecoding.normalizeName(encoding),
            dateFormat = dateFormat,
            decimalSeparator = decimalSeparator,
            headerRow = headerRow ?: 0,
            hasHeader = hasHeader,
        )
        return CsvAnalysis(
            dialect = dialect,
            rows = rows,
            headers = headers,
            mapping = mapping,
            bankProfile = if (hasHeader) detectProfile(headers) else null,
            headerSignature = headerSignature(headers),
        )
    }

    /** Erneute Analyse mit vorgegebenem Dialekt. */
    fun reanalyze(text: String, dialect: CsvDialect): CsvAnalysis {
        // Unlike analyzeText, the delimiter, date format and decimal separator are taken from the
        // given dialect and are not guessed again.
        val cleaned: String = text.removePrefix("\uFEFF")
        val rows: List<List<String>> = CsvReader.read(cleaned, dialect.delimiter)
        val headers: List<String> =
            if (dialect.hasHeader && dialect.headerRow in rows.indices) {
                rows[dialect.headerRow].map(String::trim)
            } else {
                placeholderHeaders(rows)
            }
        val dataRows: List<List<String>> = if (dialect.hasHeader) rows.drop(dialect.headerRow + 1) else rows
        return CsvAnalysis(
            dialect = dialect,
            rows = rows,
            headers = headers,
            mapping = guessMapping(headers, dataRows),
            bankProfile = if (dialect.hasHeader) detectProfile(headers) else null,
            headerSignature = headerSignature(headers),
        )
    }

    /** Parsen mit automatischer Analyse. */
    fun parse(bytes: ByteArray): CsvParseResult {
        val decoded: DecodedText = TextDecoding.detectAndDecode(bytes)
        val analysis: CsvAnalysis = analyzeText(decoded.text, decoded.encoding)
        // The rows already read during analysis are reused, so the text is split only once.
        return parse(analysis.rows, analysis.dialect, analysis.mapping)
    }

    /** Parsen mit explizitem Dialekt und Mapping. */
    fun parse(bytes: ByteArray, dialect: CsvDialect, mapping: CsvColumnMapping): CsvParseResult {
        // Here the dialect's encoding is used for decoding instead of detecting it.
        val text: String = TextDecoding.decode(bytes, dialect.encoding).removePrefix("\uFEFF")
        return parse(CsvReader.read(text, dialect.delimiter), dialect, mapping)
    }

    /** Kernparser auf bereits gelesenen Zeilen. */
    fun parse(
        rows: List<List<String>>,
        dialect: CsvDialect,
        mapping: CsvColumnMapping,
    ): CsvParseResult {
        // The header row and everything above it are skipped; the row indexes still refer to the
        // full row list.
        val start: Int = if (dialect.hasHeader) dialect.headerRow + 1 else 0
        val skipped: MutableList<SkippedCsvRow> = mutableListOf()
        val txs: MutableList<ParsedBankTransaction> = mutableListOf()
        var accountIban: String? = null

        for (i: Int in start until rows.size) {
            val row: List<String> = rows[i]
            // Fully blank rows are dropped silently and do not appear in skipped.
            if (row.all { cell -> cell.isBlank() }) continue
            // Row numbers are 1-based over all rows, so i = 5 is reported as "Zeile 6" even when
            // preamble lines come before the header.
            val rowNumber: Int = i + 1

            val bookingRaw: String = parseCell(row, mapping.bookingDate)
            val valueRaw: String = parseCell(row, mapping.valueDate)
            // If the booking cell is empty or unparseable, the value date stands in as the booking
            // date.
            val date: LocalDate? = ParseSupport.parseDate(bookingRaw, dialect.dateFormat)
                ?: ParseSupport.parseDate(valueRaw, dialect.dateFormat)
            if (date == null) {
                skipped += SkippedCsvRow(rowNumber, "Kein gültiges Buchungsdatum")
                continue
            }
            // Cells are handed over as a lambda so that parseRowAmount can read any mapped column
            // without knowing the row.
            val amount: Decimal? = parseRowAmount(
                cell = { col -> parseCell(row, col) },
                mapping = mapping,
                decimalSeparator = dialect.decimalSeparator,
            )
            if (amount == null) {
                skipped += SkippedCsvRow(rowNumber, "Kein gültiger Betrag")
                continue
            }

            // This is a var because the embedded-party split below may fill it in.
            var counterpartyName: String? = ParseSupport.blankToNull(parseCell(row, mapping.counterpartyName))
            // Empty reference cells are dropped and the rest are joined with single spaces, so the
            // cells "A", "" and "B" give "A B".
            val reference: String = mapping.reference
                .map { col -> parseCell(row, col) }
                .filter(String::isNotEmpty)
                .joinToString(" ") { part: String -> ParseSupport.collapseWhitespace(part) }

            var purpose: String = reference
            // The split is only attempted when no name column value exists; for example
            // "Auftraggeber: Stadtwerke Buchungstext: Abschlag Ref. X1" yields the name
            // "Stadtwerke" and the purpose "Abschlag". Without a match, the purpose stays the full
            // reference.
            if (counterpartyName == null) {
                EMBEDDED_PARTY.matchEntire(reference)?.let { m ->
                    counterpartyName = m.groupValues[1].trim()
                    purpose = m.groupValues[2].trim()
                }
            }

            // SEPA placeholder values become null, just like blank cells.
            val endToEndId: String? =
                ParseSupport.blankToNull(parseCell(row, mapping.endToEndId))?.takeUnless(::isPlaceholderReference)
            val rowAccount: String? = ParseSupport.normalizeIban(parseCell(row, mapping.accountIban))
            // The statement IBAN is the first non-null account value; later rows with a different
            // value do not change it.
            if (accountIban == null) accountIban = rowAccount

            // The currency is uppercased and kept only if it has exactly three letters, so "usd"
            // gives "USD" while "" or "Euro" fall back to "EUR". The balance is parsed only when
            // its cell is non-empty.
            txs += ParsedBankTransaction(
                bookingDate = date,
                valueDate = ParseSupport.parseDate(valueRaw, dialect.dateFormat),
                amount = amount,
                currency = parseCell(row, mapping.currency).uppercase().takeIf { c -> c.length == 3 } ?: "EUR",
                counterpartyName = counterpartyName,
                counterpartyIban = ParseSupport.normalizeIban(parseCell(row, mapping.counterpartyIban)),
                counterpartyBic = ParseSupport.normalizeBic(parseCell(row, mapping.counterpartyBic)),
                reference = purpose,
                endToEndId = endToEndId,
                mandateReference = ParseSupport.blankToNull(parseCell(row, mapping.mandateReference)),
                creditorId = ParseSupport.blankToNull(parseCell(row, mapping.creditorId)),
                bookingText = ParseSupport.blankToNull(parseCell(row, mapping.bookingText)),
                balanceAfter = parseCell(row, mapping.balanceAfter)
                    .takeIf(String::isNotEmpty)
                    ?.let { raw -> ParseSupport.parseAmount(raw, dialect.decimalSeparator) },
            )
        }

        // Warnings mirror the skipped list one to one, with the same row numbers.
        val warnings: List<String> = skipped.map { s: SkippedCsvRow -> "Zeile ${s.rowNumber}: ${s.reason}" }
        // Exactly one statement is always produced, even when every row was skipped.
        val file = ParsedBankFile(
            format = BankFileFormat.CSV,
            statements = listOf(
                ParsedStatement(
                    accountIban = accountIban,
                    transactions = txs,
                ),
            ),
            warnings = warnings,
        )
        return CsvParseResult(file = file, skipped = skipped)
    }

    /** Betrag einer Zeile: Betragsspalte mit optionalem Soll/Haben-Kennzeichen, sonst getrennte Soll- und Haben-Spalten. */
    private fun parseRowAmount(
        cell: (Int?) -> String,
        mapping: CsvColumnMapping,
        decimalSeparator: CsvDecimalSeparator,
    ): Decimal? {
        // The amount column takes precedence. If its cell does not parse, the code falls through
        // to the separate debit and credit columns.
        val signed: Decimal? = mapping.amount?.let { col -> ParseSupport.parseAmount(cell(col), decimalSeparator) }
        if (signed != null) {
            // The indicator overrides the sign of the amount: "12,50" with "S" gives -12.50, and
            // "-12,50" with "H" gives 12.50. An unknown indicator keeps the parsed sign.
            val indicator: String = cell(mapping.debitCreditIndicator).uppercase()
            if (indicator.isEmpty()) return signed
            return when {
                indicator == "S" || indicator == "D" ||
                    indicator.startsWith("SOLL") || indicator.startsWith("DEBIT") ->
                    signed.abs().negate()
                indicator == "H" || indicator == "C" ||
                    indicator.startsWith("HABEN") || indicator.startsWith("CREDIT") ->
                    signed.abs()
                else -> signed
            }
        }
        val debit: Decimal? = cell(mapping.debit).takeIf(String::isNotEmpty)?.let { s ->
            ParseSupport.parseAmount(s, decimalSeparator)
        }
        val credit: Decimal? = cell(mapping.credit).takeIf(String::isNotEmpty)?.let { s ->
            ParseSupport.parseAmount(s, decimalSeparator)
        }
        return when {
            // A non-zero debit wins and is made negative. Otherwise the credit is made positive,
            // so debit "0,00" with credit "5,00" gives 5.00. If both are empty, the result is null
            // and the row is skipped.
            debit != null && !debit.isZero -> debit.abs().negate()
            credit != null -> credit.abs()
            else -> debit
        }
    }

    /** SEPA-Platzhalter „NOTPROVIDED"/„NONREF" sind keine echten Referenzen. */
    private fun isPlaceholderReference(value: String): Boolean =
        value.equals("NOTPROVIDED", ignoreCase = true) || value.equals("NONREF", ignoreCase = true)

    private fun detectDelimiter(text: String): Char {
        // Only the first 60,000 characters and, per candidate, the first 60 rows are scored.
        val sample: String = text.take(60_000)
        var best: Char? = null
        var bestHits: Int = 0
        for (candidate: Char in listOf(';', ',', '\t', '|')) {
            val rows: List<List<String>> = CsvReader.read(sample, candidate).take(60)
            val hits: Int = rows.maxOfOrNull(::headerScore) ?: 0
            // The strict comparison keeps the earlier candidate on a tie, giving the order ; , tab
            // |.
            if (hits > bestHits) {
                bestHits = hits
                best = candidate
            }
        }
        // At least three recognized header cells are needed; otherwise the generic detection in
        // CsvReader decides, using the full text.
        return if (bestHits >= 3) best!! else CsvReader.detectDelimiter(text)
    }

    /** Erste Zeile, die ≥ 3 Spaltenüberschriften erkennt; Fallback ≥ 2 Treffer. */
    private fun detectHeaderRow(rows: List<List<String>>): Int? {
        var best: Int? = null
        var bestHits: Int = 0
        // Only the first 60 rows are scanned. The first row with three or more hits wins at once;
        // otherwise the earliest row with the most hits is used, but only if it reaches two.
        for (i: Int in rows.indices.take(60)) {
            val hits: Int = headerScore(rows[i])
            if (hits >= 3) return i
            if (hits > bestHits) {
                bestHits = hits
                best = i
            }
        }
        return if (bestHits >= 2) best else null
    }

    /**
     * Counts the cells that classify recognizes as any known column class.
     */
    private fun headerScore(row: List<String>): Int =
        row.count { cell: String -> classify(ParseSupport.fold(cell)) != null }

    /**
     * Folded headers joined by "|" serve as a key for this header layout; the same headers in a
     * different order give a different signature.
     */
    fun headerSignature(headers: List<String>): String =
        headers.joinToString("|") { h: String -> ParseSupport.fold(h) }

    /** Bank-Kennung aus typischen Überschrift-Kombinationen. */
    fun detectProfile(headers: List<String>): String? {
        // Each key only has to appear as a substring of some header, and the keys may sit in
        // different headers.
        val h: Set<String> = headers.map(ParseSupport::fold).toSet()
        fun has(vararg keys: String): Boolean = keys.all { key -> h.any { it.contains(key) } }
        // Rules are checked top to bottom and the first match wins, so a file with headers fitting
        // both Sparkasse and Volksbank is reported as Sparkasse.
        return when {
            has("glaeubiger id", "beguenstigter/zahlungspflichtiger") -> "Sparkasse"
            has("iban auftragskonto", "zahlungsbeteiligter") -> "Volksbank"
            has("auftraggeber/empfaenger", "saldo") -> "ING"
            has("umsatzart", "iban kontoinhaber") -> "Commerzbank"
            has("soll", "haben", "beguenstigter / auftraggeber") -> "Deutsche Bank"
            has("payment reference") || has("partner name") || has("amount (eur)") -> "N26"
            else -> null
        }
    }

    // --- Spaltenzuordnung ---

    private enum class Field {
        ACCOUNT_IBAN, E2E, MANDATE, CREDITOR, BIC, IBAN, VALUE_DATE, BOOKING_DATE,
        AMOUNT, DEBIT, CREDIT, INDICATOR, BALANCE, CURRENCY, REFERENCE, NAME, TEXT, TYPE,
    }

    /**
     * These sets are matched by exact equality with the folded header, not by substring.
     */
    private val AMOUNT_HEADERS: Set<String> = setOf(
        "betrag", "betrag (eur)", "betrag in eur", "betrag eur", "umsatz", "umsatz in eur",
        "amount", "amount (eur)",
    )

    private val VALUE_DATE_HEADERS: Set<String> = setOf(
        "valuta", "valutadatum", "wertstellung", "wert", "value date", "wertstellungsdatum", "valutatag",
    )

    private val BOOKING_DATE_HEADERS: Set<String> = setOf(
        "buchungstag", "buchungsdatum", "buchung", "booking date", "datum", "date", "bu-tag", "buchungsdatum",
    )

    private val TYPE_HEADERS: Set<String> = setOf(
        "umsatzart", "buchungsart", "transaction type", "type", "transaktionstyp", "art",
    )

    /**
     * Name markers are matched by substring, so "auftraggeber/empfaenger" counts as a name column
     * unless an earlier rule in classify has claimed it.
     */
    private val NAME_MARKERS: List<String> = listOf(
        "beguenstigter", "auftraggeber", "empfaenger", "zahlungspflichtiger", "zahlungsbeteiligter",
        "partner name", "payee",
    )

    /** Spaltenzuordnung per Überschrift. */
    fun guessMapping(
        headers: List<String>,
        dataRows: List<List<String>> = emptyList(),
    ): CsvColumnMapping {
        // For most fields only the first matching column is kept (putIfAbsent); reference and
        // currency columns are all collected.
        val idx: MutableMap<Field, Int> = mutableMapOf()
        val references: MutableList<Int> = mutableListOf()
        val currencies: MutableList<Int> = mutableListOf()
        headers.forEachIndexed { j: Int, header: String ->
            val f: String = ParseSupport.fold(header)
            val field: Field = classify(f) ?: return@forEachIndexed
            when (field) {
                Field.REFERENCE -> references += j
                Field.CURRENCY -> currencies += j
                else -> idx.putIfAbsent(field, j)
            }
        }

        // Währungsspalte: erste nach der Betragsspalte, sonst die letzte.
        val amountCol: Int? = idx[Field.AMOUNT]
        // With currency columns [2, 6] and the amount in column 4, column 6 is chosen; with the
        // amount in column 7, the fallback is the last one, 6. Without an amount column the first
        // currency column, 2, is used.
        val currency: Int? = if (currencies.isEmpty()) {
            null
        } else if (amountCol != null) {
            currencies.firstOrNull { c -> c > amountCol } ?: currencies.last()
        } else {
            currencies.first()
        }

        var reference: List<Int> = references
        var bookingText: Int? = idx[Field.TYPE]
        val textCol: Int? = idx[Field.TEXT]
        // Buchungstext becomes the reference when no reference column exists; otherwise it
        // replaces the type column as the booking text.
        if (references.isEmpty() && textCol != null) {
            reference = listOf(textCol)
        } else if (textCol != null) {
            bookingText = textCol
        }

        // The value-date column stands in as the booking date when no booking column exists.
        // valueDate is then left null, so the same column is not mapped twice.
        val bookingDate: Int? = idx[Field.BOOKING_DATE] ?: idx[Field.VALUE_DATE]
        val valueDate: Int? = if (Field.BOOKING_DATE in idx) idx[Field.VALUE_DATE] else null

        return CsvColumnMapping(
            bookingDate = bookingDate,
            valueDate = valueDate,
            counterpartyName = idx[Field.NAME],
            counterpartyIban = idx[Field.IBAN],
            counterpartyBic = idx[Field.BIC],
            reference = reference,
            amount = amountCol,
            debit = idx[Field.DEBIT],
            credit = idx[Field.CREDIT],
            debitCreditIndicator = idx[Field.INDICATOR],
            currency = currency,
            endToEndId = idx[Field.E2E],
            mandateReference = idx[Field.MANDATE],
            creditorId = idx[Field.CREDITOR],
            bookingText = bookingText,
            balanceAfter = idx[Field.BALANCE],
            accountIban = idx[Field.ACCOUNT_IBAN],
        )
    }

    /** Spaltenklasse einer gefalteten Überschrift. */
    private fun classify(f: String): Field? = when {
        // Branch order decides ambiguous headers: "iban auftragskonto" becomes ACCOUNT_IBAN before
        // the generic IBAN rule, and "glaeubiger id" becomes CREDITOR.
        f.isEmpty() -> null
        // Any other header containing "auftragskonto", such as "bic auftragskonto", is
        // deliberately left unclassified rather than falling through to BIC.
        f.contains("auftragskonto") -> if (f.contains("iban") || f == "auftragskonto") Field.ACCOUNT_IBAN else null
        f.contains("kontoinhaber") && f.contains("iban") -> Field.ACCOUNT_IBAN
        f.contains("end-to-end") || f.contains("endtoend") || f == "e2e" ||
            f.startsWith("kundenreferenz") -> Field.E2E
        f.contains("mandat") -> Field.MANDATE
        f.contains("glaeubiger") || f.contains("creditor id") -> Field.CREDITOR
        f.contains("bic") || f.contains("swift") -> Field.BIC
        f.contains("iban") || f == "kontonummer" || f == "account number" ||
            f.startsWith("kontonummer/") -> Field.IBAN
        f in VALUE_DATE_HEADERS -> Field.VALUE_DATE
        f in BOOKING_DATE_HEADERS -> Field.BOOKING_DATE
        f in AMOUNT_HEADERS -> Field.AMOUNT
        // Only "soll" itself or "soll " followed by more text counts, so "soll/haben" reaches the
        // indicator rule below.
        f == "soll" || f.startsWith("soll ") -> Field.DEBIT
        f == "haben" || f.startsWith("haben ") -> Field.CREDIT
        f == "soll/haben" || f == "s/h" || f == "debit/credit" -> Field.INDICATOR
        f.startsWith("saldo") -> Field.BALANCE
        f.startsWith("waehrung") || f.startsWith("currency") || f == "whg" -> Field.CURRENCY
        f.startsWith("verwendungszweck") || f.startsWith("payment reference") ||
            f.startsWith("zahlungsreferenz") || f == "reference" || f == "zweck" ||
            f == "buchungsinformation" -> Field.REFERENCE
        // This rule is reached only after every IBAN, BIC and date rule has failed, so "iban
        // auftraggeber" stays IBAN.
        NAME_MARKERS.any(f::contains) || f == "name" -> Field.NAME
        f == "buchungstext" -> Field.TEXT
        f in TYPE_HEADERS -> Field.TYPE
        else -> null
    }

    /**
     * A null column or a row too short for the column yields an empty string, which downstream
     * code treats as missing.
     */
    private fun parseCell(row: List<String>, col: Int?): String = col?.let { row.getOrNull(it) }?.trim().orEmpty()

    private fun placeholderHeaders(rows: List<List<String>>): List<String> {
        // The widest row sets the count: rows of 3 and 5 cells give "Spalte 1" through "Spalte 5",
        // and no rows give an empty list.
        val width: Int = rows.maxOfOrNull(List<String>::size) ?: 0
        return List(width) { i: Int -> "Spalte ${i + 1}" }
    }

    /**
     * The number of leading data rows used for guessing the date format and the decimal separator.
     */
    private const val SAMPLE: Int = 200

    /**
     * The match is case-sensitive and must cover the whole reference. The lazy name group stops at
     * the first "Buchungstext:" or "Verwendungszweck:" label, and a trailing "Ref." token is left
     * out of the purpose group.
     */
    private val EMBEDDED_PARTY: Regex = Regex(
        "^(?:Auftraggeber|Begünstigter|Empfänger|Zahlungspflichtiger)\\s*:\\s*" +
            "(.+?)\\s+(?:Buchungstext|Verwendungszweck)\\s*:\\s*(.*?)(?:\\s+Ref\\.\\s*\\S+)?$",
    )
}
