/*
 * Maps (format, schema version) pairs to CAMT readers and starts out holding eight readers,
 * versions 001.02, 001.04, 001.06 and 001.08 of both CAMT.052 and CAMT.053. parse builds a MiniXml
 * tree, identify reads format and version from the root, and the exactly matching reader is used
 * when one is registered. Otherwise a fallback reader parses the tree, and its result is
 * relabelled with the detected version and a leading warning.
 */
package de.jalletix.bankimport

import de.jalletix.model.bank.BankFileFormat
import de.jalletix.model.bank.ParsedBankFile

/**
 * Registry von CAMT-Versions-Readern. Lookup über `(Format, Version)`.
 * Unbekannte Versionen werden nach 001.08 (neuer) bzw. 001.06 (älter) gelesen.
 */
object CamtParserRegistry {

    private val parsers = LinkedHashMap<Pair<BankFileFormat, String>, CamtVersionParser>()

    init {
        listOf<CamtVersionParser>(
            Camt05201Parser(), Camt05204Parser(), Camt05206Parser(), Camt05208Parser(),
            Camt05301Parser(), Camt05304Parser(), Camt05306Parser(), Camt05308Parser(),
        ).forEach(::register)
    }

    fun register(parser: CamtVersionParser) {
        // A second parser for the same key replaces the first, while the LinkedHashMap keeps the
        // key's original position.
        parsers[parser.format to parser.version] = parser
    }

    /**
     * String sorting matches numeric order only because versions are zero-padded, e.g. "001.02"
     * before "001.10".
     */
    fun supportedVersions(format: BankFileFormat): List<String> =
        parsers.keys.filter { it.first == format }.map { it.second }.sorted()

    fun find(format: BankFileFormat, version: String): CamtVersionParser? =
        parsers[format to version]

    /** Erkennt Format+Version aus dem Namespace und parst mit dem passenden Reader. */
    fun parse(xml: String): ParsedBankFile {
        val root = MiniXml.parse(xml)
        val (format, version) = identify(root)
        val exact = find(format, version)
        if (exact != null) return exact.parse(root)
        // Unbekannte exotische Version: auf State-of-the-Art reduzieren und protokollieren.
        val fallbackVersion = if (version > "001.08") "001.08" else "001.06"
        val fallback = find(format, fallbackVersion)
            ?: throw BankImportParseException("CAMT-Version ${format.label}.$version wird nicht unterstützt")
        val result = fallback.parse(root)
        // Keeps the fallback's records but reports the version actually found, with the fallback
        // warning placed first.
        return result.copy(
            version = version,
            warnings = listOf("Unbekannte Schema-Version $version, gelesen nach Regeln von $fallbackVersion") + result.warnings,
        )
    }

    fun identify(root: XmlNode): Pair<BankFileFormat, String> {
        // Without an xmlns attribute the regex finds nothing and structure-based detection below
        // runs instead.
        val ns = root.attributes["xmlns"] ?: ""
        val m = Regex("""camt\.(052|053)\.(\d{3}\.\d{2})""").find(ns)
        if (m != null) {
            val fmt = if (m.groupValues[1] == "052") BankFileFormat.CAMT_052 else BankFileFormat.CAMT_053
            return fmt to m.groupValues[2]
        }
        // Ohne Namespace: an Struktur erkennen.
        return when {
            // With no namespace, version 001.08 is assumed, so the 001.08 reader is used.
            root.child("BkToCstmrStmt") != null -> BankFileFormat.CAMT_053 to "001.08"
            root.child("BkToCstmrAcctRpt") != null -> BankFileFormat.CAMT_052 to "001.08"
            else -> throw BankImportParseException("Keine CAMT.052/CAMT.053-Nachricht")
        }
    }
}
