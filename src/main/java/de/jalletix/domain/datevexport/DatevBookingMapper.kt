/*
 * Converts the journal lines of one period into DATEV bookings, each with exactly one debit and
 * one credit account, and collects the issues found along the way. map groups the lines by entry
 * and builds mutable Node objects from the non-tax lines. It then either folds each VAT line into
 * a matching general-ledger node or drops the VAT lines when they offset. Finally it checks the
 * balance and splits the debit and credit nodes pairwise into bookings. buKeyOf reads the tax key
 * a node holds after folding, and the two text helpers trim their fields to the DATEV limits.
 */
package de.jalletix.domain.datevexport

import de.jalletix.datev.DatevValidator
import de.jalletix.model.datev.DatevBooking
import de.jalletix.model.datev.DatevDebitCredit
import de.jalletix.model.datev.DatevIssue
import de.jalletix.model.datev.DatevIssueSeverity
import kotlinx.datetime.LocalDate

/** Baut aus den Quellzeilen einer Periode die DATEV-Buchungen und meldet Hindernisse. */
object DatevBookingMapper {
    /**
     * Dates are compared inclusively against from..to. An entry whose nodes do not sum to zero
     * yields only a DATEV_UNBALANCED issue and no bookings, though its source and partners are
     * still recorded.
     */
    fun map(
        lines: List<DatevSourceLine>,
        persons: DatevPersonAccounts,
        from: LocalDate,
        to: LocalDate,
        /**
         * Steuerautomatik je Konto: die Steuercodes, deren Steuer DATEV auf
         * diesem Konto selbst bucht.
         */
        automaticAccounts: Map<String, Set<String>> = emptyMap(),
    ): DatevMapping {
        val bookings = mutableListOf<DatevBooking>()
        val issues = mutableListOf<DatevIssue>()
        // Linked sets keep the order in which partners first appear and drop repeated partner ids.
        val customers = linkedSetOf<String>()
        val suppliers = linkedSetOf<String>()
        // Maps each entry id to the source type and source id of its first line by position.
        val sources = mutableMapOf<String, Pair<String?, String?>>()

        // groupBy keeps the order in which each entry id first appears, so bookings come out in
        // that order too.
        for ((entryId, entryLines) in lines.groupBy { it.entryId }) {
            val sorted = entryLines.sortedBy { it.position }
            // groupBy never produces an empty group, so first() cannot fail. The head line's
            // reference, dates, reversal link and description stand for the whole entry.
            val head = sorted.first()
            sources[entryId] = head.sourceType to head.sourceId
            val ref = head.reference
                ?: head.salesDocumentNumber
                ?: head.incomingInvoiceNumber
                ?: head.description
            // Every amount of a reversing entry is negated, and its bookings are flagged through
            // generalReversal further down.
            val sign = if (head.reversesEntryId == null) 1L else -1L

            // Lines of zero amount are dropped from both tax and core handling.
            val vatLines = sorted.filter { it.isVatAccount && it.signedCents != 0L }
            val coreLines = sorted.filter { !it.isVatAccount && it.signedCents != 0L }

            // Kernknoten ohne Steuerzeilen. Forderungs- und Verbindlichkeitszeilen
            // erhalten das Personenkonto des Partners, sofern eines vergeben ist.
            val nodes = coreLines.map { l ->
                val person = if (l.accountRole == "RECEIVABLES" || l.accountRole == "PAYABLES") {
                    // Only receivable and payable lines look up a person account; when none is
                    // found, the node keeps its general-ledger account.
                    persons.accountFor(l.partnerType, l.partnerId)
                } else null
                if (person != null) {
                    // Any partner type other than CUSTOMER is counted as a supplier.
                    if (l.partnerType == "CUSTOMER") customers += l.partnerId!!
                    else suppliers += l.partnerId!!
                }
                Node(
                    account = person ?: l.accountNumber,
                    cents = sign * l.signedCents,
                    taxCode = l.taxCode,
                    personAccount = person != null,
                    role = l.accountRole,
                    hasPartner = l.partnerId != null,
                    automatic = if (person != null) emptySet() else automaticAccounts[l.accountNumber].orEmpty(),
                ).apply {
                    // A line's own tax code is preset here, so later tax folding cannot overwrite
                    // it, because those steps only fill nodes whose keyCode is still null.
                    if (l.taxCode != null) {
                        keyCode = l.taxCode
                        keyValue = l.buKey
                    }
                }
            }

            if (vatLines.isNotEmpty()) {
                // Both sums are magnitudes. For example, VAT lines of +190 and -190 give vatDebit
                // 190 and vatCredit 190, which selects the offsetting branch.
                val vatDebit = vatLines.filter { sign * it.signedCents > 0 }.sumOf { sign * it.signedCents }
                val vatCredit = vatLines.filter { sign * it.signedCents < 0 }.sumOf { -(sign * it.signedCents) }
                when {
                    // Die Steuer gleicht sich innerhalb der Buchung aus (z. B. Reverse-Charge):
                    // Die Steuerzeilen entfallen, die Sachkonten ohne eigenen Schlüssel
                    // erhalten den Steuerschlüssel der ersten Haben-Steuerzeile.
                    vatDebit == vatCredit -> {
                        // If no credit-side VAT line carries a tax code, tax is null and every
                        // node stays without a key.
                        val tax = vatLines.firstOrNull { sign * it.signedCents < 0 && it.taxCode != null }
                        nodes.filter { it.keyCode == null && !it.personAccount &&
                            it.role !in NON_TAX_TARGET_ROLES }
                            .forEach { node ->
                                if (tax != null) {
                                    node.keyCode = tax.taxCode
                                    node.keyValue = tax.buKey
                                }
                            }
                    }
                    else -> vatLines.forEach { v ->
                        val side = sign * v.signedCents > 0
                        // Steuerziel ist ein Sachkonto derselben Seite ohne Partner und
                        // ohne Geld- oder Personenrolle, bevorzugt mit gleichem Steuercode.
                        fun candidates() = nodes.filter {
                            (it.cents > 0) == side && !it.personAccount && !it.hasPartner &&
                                it.role !in NON_TAX_TARGET_ROLES
                        }
                        // A node with the same tax code wins; otherwise the first candidate on the
                        // same side is used. For a credit VAT line with code X, two credit revenue
                        // nodes coded Y and X resolve to the second one.
                        val node = candidates().firstOrNull { it.taxCode != null && it.taxCode == v.taxCode }
                            ?: candidates().firstOrNull()
                        // The VAT amount stays unassigned. For an entry whose lines balance, the
                        // core nodes then no longer sum to zero, so the check below also reports
                        // the entry as unbalanced.
                        if (node == null) {
                            issues += DatevIssue(
                                code = "DATEV_VAT_UNASSIGNED",
                                severity = DatevIssueSeverity.ERROR,
                                what = "Die Steuerbuchung (${v.accountNumber}) kann keiner Erlös- oder Aufwandsbuchung zugeordnet werden.",
                                why = "DATEV bucht die Steuer selbst über den BU-Schlüssel; dafür braucht die Buchung ein Sachkonto mit Steuer.",
                                action = "Prüfen Sie die Buchung ${ref ?: ""} und ihren Steuerschlüssel.",
                                entryId = entryId,
                                reference = ref,
                            )
                        } else {
                            // Both amounts have the same sign, so the node becomes gross. For
                            // example, revenue -1000 plus VAT -190 gives -1190, which offsets a
                            // receivable of +1190.
                            node.cents += sign * v.signedCents
                            if (node.keyCode == null) {
                                node.keyCode = v.taxCode
                                node.keyValue = v.buKey
                            }
                        }
                    }
                }
            }

            // This check runs after tax folding and covers only the nodes; continue skips booking
            // output for this entry alone.
            if (nodes.sumOf { it.cents } != 0L) {
                issues += DatevIssue(
                    code = "DATEV_UNBALANCED",
                    severity = DatevIssueSeverity.ERROR,
                    what = "Die Buchung ist nicht ausgeglichen (Soll ≠ Haben).",
                    why = "Die Summe der Soll- und Haben-Beträge der Buchung stimmt nach Zuordnung der Steuer nicht überein.",
                    action = "Prüfen Sie die Buchung ${ref ?: ""} im Journal.",
                    entryId = entryId,
                    reference = ref,
                )
                continue
            }

            // Soll- und Habenknoten paarweise gegeneinander aufteilen: Jeder
            // Buchungssatz trägt genau ein Soll- und ein Habenkonto.
            val debits = nodes.filter { it.cents > 0 }.map { it to it.cents }.toMutableList()
            val credits = nodes.filter { it.cents < 0 }.map { it to -it.cents }.toMutableList()
            // BU-Schlüssel je Knoten ermitteln; meldet dabei Konflikte mit Automatikkonten.
            val keyOf = nodes.associateWith { buKeyOf(ref, issues, entryId, it) }
            var i = 0
            var j = 0
            // Unlike ref, the document field never falls back to the description.
            val belegfeld = sanitizeBelegfeld(
                head.salesDocumentNumber ?: head.incomingInvoiceNumber ?: head.reference,
            )
            val text = postingText(head)
            // A missing document date falls back to the booking date silently; only a date outside
            // the period triggers the warning below.
            val docDate = head.documentDate?.takeIf { it in from..to } ?: head.bookingDate
            if (head.documentDate != null && head.documentDate !in from..to) {
                // Belegdatum außerhalb des Zeitraums: Die Buchung wird mit dem
                // Buchungsdatum als Belegdatum geführt.
                issues += DatevIssue(
                    code = "DATEV_DOCDATE_ADJUSTED",
                    severity = DatevIssueSeverity.WARNING,
                    what = "Das Belegdatum ${head.documentDate} liegt außerhalb des Zeitraums; als Belegdatum wird das Buchungsdatum verwendet.",
                    why = "DATEV verlangt ein Belegdatum innerhalb des Stapelzeitraums.",
                    action = "Prüfen Sie das Belegdatum der Buchung.",
                    entryId = entryId,
                    reference = ref,
                )
            }
            // The tax period date is set only when the booking date differs from the document date
            // actually used.
            val taxPeriodDate = head.bookingDate.takeIf { it != docDate }
            // Two-pointer split. With debits [1190] and credits [1000, 190], this emits bookings
            // of 1000 and then 190. Because the totals are equal, both lists run out together.
            while (i < debits.size && j < credits.size) {
                val (d, dRest) = debits[i]
                val (c, cRest) = credits[j]
                val value = minOf(dRest, cRest)
                // Steht nur im Haben ein Personenkonto, wird es als Konto geführt
                // und der Satz als Haben gebucht.
                val (konto, gegen, side) = if (c.personAccount && !d.personAccount) {
                    Triple(c.account, d.account, DatevDebitCredit.HABEN)
                } else {
                    Triple(d.account, c.account, DatevDebitCredit.SOLL)
                }
                bookings += DatevBooking(
                    amountCents = value,
                    debitCredit = side,
                    account = konto,
                    counterAccount = gegen,
                    buKey = keyOf[d] ?: keyOf[c],
                    documentDate = docDate,
                    documentField1 = belegfeld,
                    postingText = text,
                    generalReversal = head.reversesEntryId != null,
                    taxPeriodDate = taxPeriodDate,
                    journalEntryId = entryId,
                    sourceReference = ref,
                )
                debits[i] = d to dRest - value
                credits[j] = c to cRest - value
                // When both remaining amounts reach zero in the same step, both indices advance.
                if (debits[i].second == 0L) i++
                if (credits[j].second == 0L) j++
            }
        }
        return DatevMapping(bookings, issues, customers, suppliers, sources)
    }

    /**
     * Belegnummer für das DATEV-Belegfeld: nur Buchstaben, Ziffern und
     * `$ & % * + - /` sind erlaubt. Whitespace wird entfernt, alles andere
     * Unzulässige durch `-` ersetzt; höchstens 36 Zeichen.
     */
    fun sanitizeBelegfeld(value: String?): String? {
        // Blank or null input yields null rather than an empty field.
        if (value.isNullOrBlank()) return null
        return buildString {
            value.trim().forEach { ch ->
                when {
                    ch.isWhitespace() -> Unit
                    // isLetterOrDigit also accepts letters outside ASCII. For example, "A b_1"
                    // becomes "Ab-1".
                    ch.isLetterOrDigit() || ch in "${'$'}&%*+-/" -> append(ch)
                    else -> append('-')
                }
            }
        }.take(DatevValidator.MAX_BELEGFELD1).ifEmpty { null }
    }

    /**
     * Buchungstext für das DATEV-Feld: Whitespace-Folgen werden zu einem
     * Leerzeichen zusammengefasst, Stornobuchungen mit „Storno: " gekennzeichnet;
     * höchstens 60 Zeichen.
     */
    private fun postingText(head: DatevSourceLine): String? {
        // Line breaks and tabs are also collapsed, because the pattern matches any whitespace run.
        val cleaned = head.description.replace(Regex("\\s+"), " ").trim()
        // The check ignores case, so a description already starting with "storno" is not prefixed
        // a second time; the prefix counts toward the length limit.
        val text = if (head.reversesEntryId != null && !cleaned.startsWith("Storno", ignoreCase = true)) {
            "Storno: $cleaned"
        } else {
            cleaned
        }
        return text.take(DatevValidator.MAX_BUCHUNGSTEXT).ifEmpty { null }
    }

    /**
     * Returns the BU key for a node, or null. On an automatic account, a code DATEV handles itself
     * yields null; any other code is reported as a conflict but still returns the node's key.
     */
    private fun buKeyOf(
        ref: String?,
        issues: MutableList<DatevIssue>,
        entryId: String,
        n: Node,
    ): String? {
        val code = n.keyCode ?: return null
        if (n.automatic.isNotEmpty()) {
            if (code in n.automatic) return null
            issues += DatevIssue(
                code = "DATEV_AUTOMATIC_CONFLICT",
                severity = DatevIssueSeverity.ERROR,
                what = "Konto ${n.account} ist ein DATEV-Automatikkonto, die Buchung trägt aber den Steuercode $code.",
                why = "Auf einem Automatikkonto ist kein abweichender Steuerschlüssel zulässig; DATEV würde die " +
                    "Steuer falsch berechnen.",
                action = "Buchen Sie ${ref ?: "die Buchung"} auf ein Konto ohne Steuerautomatik um " +
                    "(z. B. Fremdleistungen).",
                entryId = entryId,
                reference = ref,
            )
            return n.keyValue
        }
        // The warning needs the line's own tax code, a role that may carry tax, a code listed as
        // having no key, and no key value; the result is null in that case.
        if (n.keyValue == null && n.taxCode != null && n.role !in NON_TAX_TARGET_ROLES &&
            code in TAX_CODES_WITHOUT_KEY
        ) {
            issues += DatevIssue(
                code = "DATEV_NO_TAX_KEY",
                severity = DatevIssueSeverity.WARNING,
                what = "Für den Steuercode $code gibt es keinen gesicherten DATEV-Steuerschlüssel.",
                why = "Die Buchung wird ohne BU-Schlüssel übergeben; DATEV bucht dann keine Steuer.",
                action = "Bitte mit der Steuerberatung abstimmen und ${ref ?: "die Buchung"} in DATEV ergänzen.",
                entryId = entryId,
                reference = ref,
            )
        }
        return n.keyValue
    }

    /**
     * cents, keyCode and keyValue change during tax folding; every other field is fixed when the
     * node is built.
     */
    private class Node(
        val account: String,
        var cents: Long,
        val taxCode: String?,
        val personAccount: Boolean,
        val role: String?,
        val hasPartner: Boolean,
        val automatic: Set<String>,
    ) {
        /**
         * keyCode is the tax code that decided the key, and keyValue is the BU key passed to
         * DATEV.
         */
        var keyCode: String? = null
        var keyValue: String? = null
    }

    /**
     * Money and person roles never receive folded tax and never inherit a key from offsetting VAT.
     */
    private val NON_TAX_TARGET_ROLES = setOf("BANK", "CASH", "RECEIVABLES", "PAYABLES")

    /** Steuercodes, für die es keinen gesicherten DATEV-Steuerschlüssel gibt. */
    private val TAX_CODES_WITHOUT_KEY = setOf("REVERSE_CHARGE_EU_LEISTUNG_7")
}
