/*
 * Decodes raw bank-file bytes, decides whether they hold a CAMT.052/053 XML message, an MT940
 * statement or CSV, and hands the decoded text to the matching parser. detect never rejects
 * content: anything failing the XML and MT940 checks is treated as CSV. parse runs detect first
 * and then delegates CAMT to CamtParserRegistry, MT940 to Mt940Parser and CSV to CsvBankParser's
 * analyse-then-parse pair.
 */
package de.jalletix.bankimport

import de.jalletix.model.bank.BankFileFormat
import de.jalletix.model.bank.ParsedBankFile

/** Erkennt das Format einer Datei und parst sie mit dem passenden Parser. */
object BankFileParser {

    /** Erkennt das Format, wirft nicht bei Müll (Fallback CSV). */
    fun detect(bytes: ByteArray): DetectedBankFile {
        val decoded = TextDecoding.detectAndDecode(bytes)
        // The BOM is not whitespace to trimStart, so it must go before the "<" check; the ^:20:
        // anchors also depend on this.
        val text = decoded.text.removePrefix("\uFEFF")
        val head = text.take(4000)
        val trimmed = head.trimStart()
        // XML is assumed only if the first non-blank character is "<" and a CAMT marker appears
        // within the first 4000 characters.
        if (trimmed.startsWith("<") && (head.contains("camt.05") || head.contains("BkToCstmr"))) {
            val m = Regex("camt\\.(052|053)\\.(\\d{3}\\.\\d{2})").find(head)
            // Example: a namespace containing camt.053.001.08 yields CAMT_053 with version
            // "001.08"; with no version match, a BkToCstmrAcctRpt element means 052, anything else
            // 053 with a null version.
            val format = when {
                m?.groupValues?.get(1) == "052" -> BankFileFormat.CAMT_052
                m?.groupValues?.get(1) == "053" -> BankFileFormat.CAMT_053
                head.contains("BkToCstmrAcctRpt") -> BankFileFormat.CAMT_052
                else -> BankFileFormat.CAMT_053
            }
            return DetectedBankFile(format, m?.groupValues?.get(2), decoded.encoding, text)
        }
        if (isMt940(text)) {
            return DetectedBankFile(BankFileFormat.MT940, "SWIFT", decoded.encoding, text)
        }
        return DetectedBankFile(BankFileFormat.CSV, null, decoded.encoding, text)
    }

    /** Felder wie `:TAG:` stehen MT940-typisch zeilenweise am Anfang. */
    private fun isMt940(text: String): Boolean {
        // Both a :20: line and a :25:, :60F:, :60M: or :61: line must start a line within the
        // first 20000 characters.
        val head = text.take(20_000)
        return Regex("""(?m)^:20:""").containsMatchIn(head) &&
            Regex("""(?m)^:(60[FM]|61|25):""").containsMatchIn(head)
    }

    /** Parst die Bytes mit dem passenden Parser. Wirft [BankImportParseException]. */
    fun parse(bytes: ByteArray): ParsedBankFile {
        val detected = detect(bytes)
        return when (detected.format) {
            BankFileFormat.CAMT_052, BankFileFormat.CAMT_053 -> CamtParserRegistry.parse(detected.text)
            BankFileFormat.MT940 -> Mt940Parser.parse(detected.text)
            BankFileFormat.CSV -> {
                val a = CsvBankParser.analyzeText(detected.text, detected.encoding)
                CsvBankParser.parse(a.rows, a.dialect, a.mapping).file
            }
        }
    }
}
