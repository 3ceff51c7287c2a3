/*
 * Turns MT940 statement text into a ParsedBankFile. unwrap first strips optional {4:…-} envelopes,
 * then parse splits the lines into tagged fields and hands each finished field to a
 * StatementBuilder; a :20: tag closes the current builder and opens a new one. Each :61: line
 * becomes a Pending entry, and later :86: text is appended to the most recent one. build converts
 * every Pending through toTransaction, which uses parseStructured when ?NN subfields occur and
 * parseUnstructured otherwise; both paths share extractSepa. A single warnings list is filled by
 * every step.
 */
package de.jalletix.bankimport

import de.jalletix.core.money.Decimal
import de.jalletix.model.bank.BankFileFormat
import de.jalletix.model.bank.ParsedBalance
import de.jalletix.model.bank.ParsedBankFile
import de.jalletix.model.bank.ParsedBankTransaction
import de.jalletix.model.bank.ParsedStatement
import kotlinx.datetime.LocalDate
import kotlin.math.abs

/**
 * Parser für SWIFT-MT940-Kontoauszüge.
 *
 * Behandelt: Dateien mit `{4:…-}`-Block oder ohne; `:20:`, `:25:`, `:28:/:28C:`, `:60F:/:60M:`,
 * `:61:`, `:62F:/:62M:`, `:86:` (strukturiert mit `?NN`-Subfeldern oder unstrukturiert, jeweils
 * mit SEPA-`+`-Tags). Unbekannte Tags werden übersprungen; nicht lesbare Felder landen als Warning.
 */
object Mt940Parser {

    /**
     * Throws BankImportParseException unless at least one statement has a transaction or a closing
     * balance; when it does not throw, the returned file holds every built statement.
     */
    fun parse(text: String): ParsedBankFile {
        val lines = unwrap(text).split('\n').map { it.trimEnd('\r') }

        val warnings = ArrayList<String>()
        val statements = ArrayList<ParsedStatement>()
        // Parser state: the open builder, the tag of the field being collected, and its
        // accumulated text.
        var current: StatementBuilder? = null
        var tag: String? = null
        val value = StringBuilder()

        // Clears tag and value before dispatching, so a second call without a new tag does
        // nothing. Fields that arrive before any :20: create a builder on demand.
        fun flushField() {
            val t = tag ?: return
            val v = value.toString()
            tag = null
            value.setLength(0)
            val builder = current ?: StatementBuilder().also { current = it }
            when (t) {
                "20" -> Unit // neue Referenz beginnt — Aufrufer hat bereits gestartet
                "25" -> builder.account = v.trim()
                "28", "28C" -> builder.statementId = v.trim()
                "60F", "60M" -> {
                    builder.opening = parseBalance(v.trim(), warnings)
                    // The currency comes only from the opening balance: "C230131EUR1234,56" gives
                    // "EUR".
                    BALANCE.find(v.trim())?.let { builder.currency = it.groupValues[3] }
                }
                "62F", "62M" -> builder.closing = parseBalance(v.trim(), warnings)
                "61" -> builder.startTransaction(v, warnings)
                "86" -> builder.attachInfo(v)
            }
        }

        // A tag line flushes the previous field and starts a new one. Other lines are appended
        // with a newline while a field is open. Lines that are exactly "-" or "-}" flush the
        // field, and lines starting with "{" are ignored.
        for (raw in lines) {
            val m = TAG_LINE.matchEntire(raw)
            if (m != null) {
                flushField()
                val newTag = m.groupValues[1]
                // flushField has already run, so the old builder holds its last field before build
                // is called.
                if (newTag == "20") {
                    current?.let { statements.add(it.build(warnings)) }
                    current = StatementBuilder()
                }
                tag = newTag
                value.append(m.groupValues[2])
            } else if (tag != null && raw != "-" && raw != "-}" && !raw.startsWith("{")) {
                // Fortsetzungszeile des aktuellen Feldes.
                value.append('\n').append(raw)
            } else if (raw == "-" || raw == "-}") {
                flushField()
            }
        }
        // The final flush and build cover input with no closing "-" line.
        flushField()
        current?.let { statements.add(it.build(warnings)) }

        val usable = statements.filter { it.transactions.isNotEmpty() || it.closingBalance != null }
        if (usable.isEmpty()) throw BankImportParseException("Keine MT940-Umsätze gefunden")
        return ParsedBankFile(BankFileFormat.MT940, "SWIFT", statements, warnings)
    }

    // --- Block-Auswicklung --------------------------------------------------

    private fun unwrap(text: String): String {
        // Normalizes CRLF and lone CR to LF and removes a leading BOM. Text without "{4:" is
        // returned unchanged.
        val t = text.replace("\r\n", "\n").replace('\r', '\n').removePrefix("\uFEFF")
        if ("{4:" !in t) return t
        val out = ArrayList<String>()
        var i = 0
        // Each body runs from just after "{4:" to the next "-}"; a body with no "-}" takes the
        // rest of the text. Joining with "\n-\n" puts a "-" line after every block except the
        // last, so parse flushes the field there.
        while (true) {
            val start = t.indexOf("{4:", i)
            if (start < 0) break
            val bodyStart = start + 3
            val end = t.indexOf("-}", bodyStart)
            if (end < 0) {
                out.add(t.substring(bodyStart))
                break
            }
            out.add(t.substring(bodyStart, end))
            i = end + 2
        }
        return out.joinToString("\n-\n")
    }

    // --- Datum / Betrag -----------------------------------------------------

    private fun parseBalance(v: String, warnings: MutableList<String>): ParsedBalance? {
        // BALANCE groups are: 1 sign C/D, 2 YYMMDD, 3 currency, 4 amount with a decimal comma.
        val m = BALANCE.find(v) ?: run {
            warnings.add("Saldo-Feld nicht lesbar")
            return null
        }
        // An unreadable date returns null without adding a warning.
        val date = parseShortDate(m.groupValues[2]) ?: return null
        // The comma becomes a dot, and a trailing separator is padded, so "100," becomes "100.0".
        val amount = Decimal.parsePlain(m.groupValues[4].replace(',', '.').let { if (it.endsWith(".")) "${it}0" else it })
        // A D sign negates the amount: "D230131EUR50,00" becomes -50.00 dated 2023-01-31.
        return ParsedBalance(if (m.groupValues[1] == "D") amount.negate() else amount, date)
    }

    /**
     * Needs at least six characters; both callers pass a six-digit regex group.
     */
    private fun parseShortDate(yymmdd: String): LocalDate? {
        val year = ParseSupport.twoDigitYear(yymmdd.substring(0, 2).toInt())
        val month = yymmdd.substring(2, 4).toInt()
        val day = yymmdd.substring(4, 6).toInt()
        return ParseSupport.date(year, month, day)
    }

    // --- Builder & Umsatz-Assembly -----------------------------------------

    private class StatementBuilder {
        var account: String? = null
        var statementId: String? = null
        var opening: ParsedBalance? = null
        var closing: ParsedBalance? = null
        var currency: String? = null
        /**
         * Transactions in :61: order. attachInfo always targets the last one.
         */
        val pending = ArrayList<Pending>()

        fun startTransaction(raw: String, warnings: MutableList<String>) {
            val lines = raw.split('\n')
            // Only the first line is matched. Groups are: 1 value date, 2 optional MMDD booking
            // date, 3 debit/credit mark, 4 optional letter, 5 amount, 6 three-character type after
            // N, 7 references. Example: "2301310131D12,50NTRFABC//X1".
            val m = STATEMENT_LINE.matchEntire(lines[0].trim()) ?: run {
                warnings.add("Umsatzzeile (:61:) nicht lesbar")
                return
            }
            val valueDate = parseShortDate(m.groupValues[1]) ?: run {
                warnings.add("Valutadatum (:61:) nicht lesbar")
                return
            }
            // The booking date has no year, so the year nearest the value date is chosen. For
            // value date 2023-12-30 and "0102", the candidates are 2022-01-02, 2023-01-02 and
            // 2024-01-02, and 2024-01-02 wins. The value date is used if the group is empty or no
            // candidate is a valid date.
            val bookingDate = m.groupValues[2].takeIf { it.isNotEmpty() }?.let { md ->
                val month = md.substring(0, 2).toInt()
                val day = md.substring(2, 4).toInt()
                // Buchungstag trägt kein Jahr — Umfeld auswählen, das dem Valutadatum
                // am nächsten liegt (Jahreswechsel Dez/Jan korrekt).
                listOf(valueDate.year - 1, valueDate.year, valueDate.year + 1)
                    .mapNotNull { y -> ParseSupport.date(y, month, day) }
                    .minByOrNull { abs(it.toEpochDays() - valueDate.toEpochDays()) }
                    ?: valueDate
            } ?: valueDate
            val rawAmount = m.groupValues[5].replace(',', '.').let { if (it.endsWith(".")) "${it}0" else it }
            val amountAbs = Decimal.parsePlain(rawAmount)
            // C and RD give a positive amount; D and RC give a negative one.
            val signed = when (m.groupValues[3]) {
                "C", "RD" -> amountAbs
                else -> amountAbs.negate() // D, RC
            }
            // "ABC//X1" gives customer reference "ABC" and bank reference "X1". Without "//" the
            // bank reference is null.
            val rest = m.groupValues[7]
            val customerRef = rest.substringBefore("//").trim()
            val bankRef = rest.substringAfter("//", "").trim().takeIf { it.isNotEmpty() }
            // Continuation lines of :61: are joined with spaces and become the initial info that
            // :86: text extends.
            val supplementary = lines.drop(1).joinToString(" ").trim().takeIf { it.isNotEmpty() }
            pending.add(
                Pending(
                    valueDate = valueDate,
                    bookingDate = bookingDate,
                    amount = signed,
                    typeCode = m.groupValues[6],
                    customerReference = customerRef,
                    bankReference = bankRef,
                    info = supplementary,
                ),
            )
        }

        /**
         * A :86: field with no preceding :61: in this statement is dropped; otherwise it is
         * appended after a newline.
         */
        fun attachInfo(raw: String) {
            val last = pending.lastOrNull() ?: return
            last.info = last.info?.let { "$it\n$raw" } ?: raw
        }

        fun build(warnings: List<String>): ParsedStatement {
            // Keeps the text before the first space, then before the first '/', and passes it to
            // ParseSupport.normalizeIban.
            val iban = account?.substringBefore(' ')?.substringBefore('/')?.let { ParseSupport.normalizeIban(it) }
            // The "EUR" fallback applies only to the transactions; the statement receives the
            // nullable currency.
            val cur = currency ?: "EUR"
            val txs = pending.map { toTransaction(it, cur) }
            return ParsedStatement(
                iban,
                statementId,
                currency,
                opening,
                closing,
                txs,
            )
        }
    }

    /**
     * info is mutable because the :86: field arrives after the :61: line that created the entry.
     */
    private class Pending(
        val valueDate: LocalDate,
        val bookingDate: LocalDate,
        val amount: Decimal,
        val typeCode: String,
        val customerReference: String,
        val bankReference: String?,
        var info: String? = null,
    )

    private fun toTransaction(p: Pending, currency: String): ParsedBankTransaction {
        val raw = p.info ?: ""
        /**
         * The presence of any "?" followed by two digits selects structured parsing.
         */
        val parsed = if (SUBFIELD.containsMatchIn(raw)) parseStructured(raw) else parseUnstructured(raw)
        /**
         * Empty, NONREF and NOTPROVIDED (case-insensitive) count as no customer reference.
         */
        val custRef = p.customerReference.takeIf {
            it.isNotEmpty() && !it.equals("NONREF", true) && !it.equals("NOTPROVIDED", true)
        }
        /**
         * A reference parsed from :86: wins; if it is empty, the customer reference is used,
         * otherwise "".
         */
        val reference = parsed.reference.ifEmpty { custRef } ?: ""
        val eref = parsed.eref?.takeIf {
            !it.equals("NOTPROVIDED", true) && !it.equals("NONREF", true)
        }
        return ParsedBankTransaction(
            p.bookingDate,
            p.valueDate,
            p.amount,
            currency,
            parsed.name,
            parsed.iban,
            parsed.bic,
            reference,
            eref,
            p.bankReference ?: parsed.kref,
            parsed.mref,
            parsed.cred,
            parsed.bookingText,
        )
    }

    // --- Structured (?NN-Subfelder) -----------------------------------------

    private fun parseStructured(raw: String): Info {
        val lines = raw.split('\n').map { it.trimEnd('\r') }
        // Zeilen kürzer als MT940_LINE_LENGTH enden an einer Wortgrenze; diese Umbruch-
        // positionen werden gemerkt, volle Zeilen gelten als mitten im Wort umbrochen.
        val shortLineBreaks = HashSet<Int>()
        // pos is the offset in the joined string, where lines are concatenated without separators.
        var pos = 0
        val sb = StringBuilder()
        for (i in lines.indices) {
            val line = lines[i]
            sb.append(line)
            pos += line.length
            // Records the end offset of each shorter, non-final line. With lines of 30 and 65
            // characters, only offset 30 is stored.
            if (i != lines.lastIndex && line.length < MT940_LINE_LENGTH) shortLineBreaks.add(pos)
        }
        val joined = sb.toString()

        // Each subfield's text runs until the next ?NN or the end of the text; repeated codes are
        // concatenated.
        val matches = SUBFIELD.findAll(joined).toList()
        val sub = LinkedHashMap<Int, StringBuilder>()
        val hardBreakAfter = HashSet<Int>()
        matches.forEachIndexed { idx, m ->
            val key = m.groupValues[1].toInt()
            val end = if (idx + 1 < matches.size) matches[idx + 1].range.first else joined.length
            sub.getOrPut(key) { StringBuilder() }.append(joined, m.range.last + 1, end)
            // Marks codes whose last part ends exactly at a recorded short-line boundary.
            if (end in shortLineBreaks) hardBreakAfter.add(key)
        }

        // Verwendungszweck: ?20–?29 und ?60–?63. Ein Leerzeichen wird nur nach einem Teil
        // eingefügt, der an einer kurzen Zeile endet und nicht schon auf Leerzeichen endet.
        val purposeKeys = (20..29) + (60..63)
        val purpose = StringBuilder()
        val present = purposeKeys.filter { sub.containsKey(it) }
        // If ?20 "ABC" ends on a short line and ?21 is "DEF", the purpose is "ABC DEF". If ?20
        // fills a 65-character line, it is "ABCDEF".
        present.forEachIndexed { idx, key ->
            val part = structuredSub(sub, key)!!
            purpose.append(part)
            if (idx != present.lastIndex && key in hardBreakAfter && !part.endsWith(' ')) {
                purpose.append(' ')
            }
        }
        val purposeLine = purpose.toString()

        // Name aus ?32 und ?33, ohne Trennzeichen verkettet.
        val name = buildString {
            append(structuredSub(sub, 32) ?: "")
            append(structuredSub(sub, 33) ?: "")
        }.let { ParseSupport.blankToNull(it) }

        // SEPA-Tags aus dem Verwendungszweck.
        val sepa = extractSepa(purposeLine)

        val b31 = structuredSub(sub, 31)
        // ?31 takes precedence; the IBAN+ tag is used if ?31 is missing or normalizes to null. BIC
        // follows the same rule with ?30.
        val iban = if (b31 != null) {
            ParseSupport.normalizeIban(b31) ?: ParseSupport.normalizeIban(sepa.tags["IBAN"])
        } else {
            ParseSupport.normalizeIban(sepa.tags["IBAN"])
        }
        val b30 = structuredSub(sub, 30)
        val bic = if (b30 != null) {
            ParseSupport.normalizeBic(b30) ?: ParseSupport.normalizeBic(sepa.tags["BIC"])
        } else {
            ParseSupport.normalizeBic(sepa.tags["BIC"])
        }

        // ?00 is the booking text, and the ABWA tag supplies the name only when ?32/?33 are blank.
        return Info(
            bookingText = ParseSupport.blankToNull(structuredSub(sub, 0)),
            name = name ?: ParseSupport.blankToNull(sepa.tags["ABWA"]),
            iban = iban,
            bic = bic,
            reference = sepa.reference,
            eref = sepa.tags["EREF"],
            kref = sepa.tags["KREF"],
            mref = sepa.tags["MREF"],
            cred = sepa.tags["CRED"],
        )
    }

    private fun structuredSub(subfields: LinkedHashMap<Int, StringBuilder>, code: Int): String? =
        subfields[code]?.toString()

    // --- Unstructured (SEPA-+-Tags) -----------------------------------------

    private fun parseUnstructured(raw: String): Info {
        // Trims line ends but keeps the newlines for extractSepa.
        val flat = raw.split('\n').joinToString("\n") { it.trimEnd() }
        val sepa = extractSepa(flat)
        return Info(
            bookingText = null,
            name = ParseSupport.blankToNull(sepa.tags["ABWA"]),
            iban = ParseSupport.normalizeIban(sepa.tags["IBAN"]),
            bic = ParseSupport.normalizeBic(sepa.tags["BIC"]),
            reference = sepa.reference,
            eref = sepa.tags["EREF"],
            kref = sepa.tags["KREF"],
            mref = sepa.tags["MREF"],
            cred = sepa.tags["CRED"],
        )
    }

    /**
     * Each tag value runs up to the next tag. SVWZ and ABWA go through collapseWhitespace; every
     * other value loses all whitespace, so "EREF+AB 12" gives "AB12".
     */
    private fun extractSepa(text: String): Sepa {
        val matches = SEPA_TAG.findAll(text).toList()
        // Without tags, the whole text becomes the reference.
        if (matches.isEmpty()) return Sepa(emptyMap(), ParseSupport.collapseWhitespace(text))
        val tags = LinkedHashMap<String, String>()
        matches.forEachIndexed { idx, m ->
            val end = if (idx + 1 < matches.size) matches[idx + 1].range.first else text.length
            val key = m.groupValues[1]
            val value = text.substring(m.range.last + 1, end)
            val cleaned = when (key) {
                "SVWZ", "ABWA" -> ParseSupport.collapseWhitespace(value)
                else -> value.filterNot { it.isWhitespace() }
            }
            // For duplicate tags, the first occurrence is kept.
            tags.putIfAbsent(key, cleaned) // erster Tag gewinnt
        }
        val head = ParseSupport.collapseWhitespace(text.substring(0, matches.first().range.first))
        // With no SVWZ, the text before the first tag becomes the reference.
        val reference = tags["SVWZ"] ?: head
        return Sepa(tags, reference)
    }

    private class Info(
        val bookingText: String?,
        val name: String?,
        val iban: String?,
        val bic: String?,
        val reference: String,
        val eref: String?,
        val kref: String?,
        val mref: String?,
        val cred: String?,
    )

    private class Sepa(val tags: Map<String, String>, val reference: String)

    /**
     * Matches ":61:…", ":28C:…" or ":NS:…"; group 2 holds the rest of the line.
     */
    private val TAG_LINE = Regex("""^:([0-9]{2}[A-Z]?|NS):(.*)$""")
    private val BALANCE = Regex("""^([CD])(\d{6})([A-Z]{3})(\d+,\d*)""")
    private val STATEMENT_LINE = Regex(
        """^(\d{6})(\d{4})?(RC|RD|C|D)([A-Z])?(\d+,\d{0,2})N([A-Z0-9]{3})(.*)$""",
    )
    private val SEPA_TAG = Regex("""(EREF|KREF|MREF|CRED|DEBT|SVWZ|ABWA|ABWE|IBAN|BIC|BREF|PURP|COAM|OAMT|RREF|ORIG|CSID|ANZ)\+""")
    /**
     * The two digits are the subfield code used as the map key in parseStructured.
     */
    private val SUBFIELD = Regex("""\?(\d{2})""")

    /** Zeilen des `:86:`-Feldes, die kürzer sind, gelten als Umbruch an einer Wortgrenze. */
    private const val MT940_LINE_LENGTH = 65
}
