package de.jalletix.domain.logging

import de.jalletix.domain.session.CompanySession
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Last-resort PII redaction for technical log / error text.
 *
 * Applied to arbitrary free text before it is logged. It scrubs IBANs, tax numbers, USt-IdNr.,
 * Steuer-IDs, monetary amounts, e-mail addresses, the user's home path, and — once
 * [registerCompanyNames] has fed it — known company/customer/supplier names.
 */
object LogRedactor {

    /** Names/terms to redact inside free text (company, customers, suppliers). */
    private val terms = CopyOnWriteArraySet<String>()

    /** Adds [values] as terms and returns the ones kept. */
    fun registerSensitiveTerms(values: Collection<String?>): Set<String> {
        // The set keeps each trimmed term only once.
        val kept = values.mapNotNull { it?.trim() }
            .filter { it.length >= 3 } // never redact ultra-short tokens that could over-match
            .toSet()
        terms.addAll(kept)
        return kept
    }

    fun clearSensitiveTerms() = terms.clear()

    /** Collect company-own names plus every customer/supplier name in the open data file. */
    fun registerCompanyNames(session: CompanySession) {
        // With no open file, any names from a previously open file are dropped.
        val open = session.current.value ?: run {
            terms.clear()
            return
        }
        val db = open.database
        val names = mutableListOf<String?>(
            open.company.name,
            open.company.legal_name,
            open.company.owner_contact_person,
        )
        // A failing query skips only those names; the company's own names are still registered.
        runCatching {
            // Each customer adds the company name, the last name and "first last"; nulls and names
            // under 3 characters are dropped later.
            db.contactsQueries.selectCustomersByCompany(open.companyId).executeAsList()
                .forEach { names += it.company_name; names += it.last_name; names += listOfNotNull(it.first_name, it.last_name).joinToString(" ") }
        }
        runCatching {
            db.contactsQueries.selectSuppliersByCompany(open.companyId).executeAsList()
                .forEach { names += it.name }
        }
        // Old names are dropped only after both queries have run and the new names are in, so the
        // previous file's names are replaced rather than merged.
        terms.retainAll(registerSensitiveTerms(names))
    }

    fun redact(text: String): String {
        if (text.isEmpty()) return text
        var s = text

        // 1. User home path → ~ (so a log line does not show the home directory).
        val home = System.getProperty("user.home")
        // The length check stops a root home of "/" from turning every slash into "~".
        if (!home.isNullOrBlank() && home.length > 1) s = s.replace(home, "~")

        // 2. Known company / customer / supplier names (longest first to avoid partial overlaps).
        terms.sortedByDescending { it.length }.forEach { term ->
            s = s.replace(term, "[name]", ignoreCase = true)
        }

        // Any value starting with "[" counts as already scrubbed, so placeholders from earlier
        // steps stay put: "name=[name]" is left as it is.
        fun isScrubbed(value: String) = value == "[redacted]" || value.startsWith("[")

        // 3. Key/value pairs whose key names a sensitive field — scrub regardless of value shape.
        s = keyValue.replace(s) { m ->
            if (isScrubbed(m.groupValues[5])) m.value
            else m.groupValues[1] + m.groupValues[2] + m.groupValues[3] + m.groupValues[4] +
                when {
                    // The value's own quotes are kept, so JSON stays well-formed.
                    m.groupValues[5].startsWith("\"") -> "\"[redacted]\""
                    m.groupValues[5].startsWith("'") -> "'[redacted]'"
                    else -> "[redacted]"
                }
        }

        // 4. Pattern scrubs for bare (key-less) values.
        s = email.replace(s, "[email]")
        // Four-character groups may be spaced: "DE89 3704 0044 0532 0130 00" becomes "[IBAN]".
        s = iban.replace(s, "[IBAN]")
        s = steuernummer.replace(s, "[Steuernr]")
        s = ustId.replace(s) { m -> if (isScrubbed(m.value)) m.value else "[USt-IdNr]" }
        s = steuerId.replace(s, "[Steuer-ID]")

        // 5. Monetary amounts: currency-tagged, German grouped/decimal, then plain decimals.
        s = amountCurrency.replace(s, "[amount]")
        s = amountGerman.replace(s, "[amount]")
        s = amountPlain.replace(s, "[amount]")

        return s
    }

    // IBAN: 2-letter ISO country + 2 check digits + 12–31 alphanumerics (letters/digits, optional
    // single spaces between 4-char groups). DE = 22 chars total; allow the full SEPA range.
    private val iban = Regex("\\b[A-Z]{2}\\d{2}(?: ?[A-Z0-9]{4}){3,7}(?: ?[A-Z0-9]{1,3})?\\b")

    // German Steuernummer: e.g. 12/345/67890, 123/456/78901.
    private val steuernummer = Regex("\\b\\d{2,3}/\\d{3}/\\d{4,5}\\b")

    // USt-IdNr.: country letters (DE/AT/FR/…) + 9–11 digits.
    private val ustId = Regex("\\b[A-Z]{2} ?\\d{9,11}\\b")

    // Steuer-ID: exactly 11 digits. Only match when NOT adjacent to other digits or to the
    // `.`/`,` separators typical of an amount (so `1.234,56` and `12.345,67` stay untouched).
    private val steuerId = Regex("(?<![\\d.,])\\d{11}(?![\\d.,])")

    // E-mail.
    private val email = Regex("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}")

    // Monetary amounts. German: "1.234,56" / "12,50" / "-7,00" (optionally with €). A separator
    // is required for this branch. Plain: "12.50" / "-7.00" with a 2-digit fraction (anything
    // with a `,`-fraction is German). Currency-suffixed integers ("5 €", "120 EUR", "€ 7") are
    // caught separately so a bare "2048 MB" never trips.
    private val amountGerman =
        Regex("(?<![\\w.,])-?\\d{1,3}(?:\\.\\d{3})*,\\d{1,2}(?:\\s?(?:€|EUR))?(?![\\w])|(?<![\\w.,])-?\\d+,\\d{1,2}(?:\\s?(?:€|EUR))?(?![\\w])")
    /**
     * A neighbouring "." or ":" blocks a match, so "1.2.30" and "12:30.45" stay untouched.
     */
    private val amountPlain = Regex("(?<![\\w.:])-?\\d+\\.\\d{2}(?![\\w.:])")
    private val amountCurrency =
        Regex("(?<![\\w.,])-?\\d+(?:\\.\\d{1,2})?\\s?(?:€|EUR)(?![\\w])|(?:€|EUR)\\s?-?\\d+(?:[.,]\\d{1,2})?(?![\\w])")

    // "key = 12.50", "\"gross\": 7.0", "'Betrag' = 1234", "Inhaber: Max" → scrub the value. The
    // key must contain a sensitive term; the key may carry one quote (JSON) and the value's
    // surrounding quotes are preserved.
    private val sensitiveKeys =
        "amount|total|cents|gross|net|betrag|summe|saldo|price|preis|iban|bic|email|e-mail|mail|" +
            "name|vorname|nachname|customer|kunde|supplier|lieferant|phone|telefon|street|strasse|" +
            "straße|address|adresse|holder|inhaber|password|passwort|secret|token|steuernummer|" +
            "taxid|taxnumber|vatid|ustid|reference|verwendungszweck"
    private val keyValue = Regex(
        "([\"']?)\\b([\\w.\\-]*(?:$sensitiveKeys)[\\w.\\-]*)([\"']?)(\\s*[=:]\\s*)" +
            "(\"[^\"]*\"|'[^']*'|[^\\s,;\\]\\)}\"']+)",
        RegexOption.IGNORE_CASE,
    )
}
