/*
 * Finds and ranks possible bookings for one bank transaction line. suggest loads the row, and
 * suggestFor turns it into a MatchTx and pulls candidates whose direction fits the sign of the
 * amount. Each candidate is scored with MatchScoring, duplicates are removed and candidates that
 * conflict with an invoice-number hit are scored down. Pattern suggestions from PatternScoring,
 * weighted by the counterparty's allocation history, are then added, and the combined list is
 * sorted and cut to the limit. search and candidate reuse the same private loaders for manual
 * lookup and for reloading one candidate.
 */
package de.jalletix.domain.banking

import de.jalletix.core.format.GermanFormat
import de.jalletix.core.money.Money
import de.jalletix.data.Bank_transaction
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.domain.sales.SalesRepository
import de.jalletix.domain.session.CompanySession
import kotlinx.datetime.daysUntil

/**
 * Matching-Engine: lädt Kandidaten für eine Transaktion, bewertet sie deterministisch,
 * und bildet Muster-Vorschläge.
 */
class MatchingEngine(private val session: CompanySession) {

    /**
     * A getter rather than a stored value, so every access calls requireDb and companyId calls
     * requireCompanyId again; the session must have both set before any public method runs.
     */
    private val db: JalleTixDatabase get() = session.requireDb()
    private val companyId get() = session.requireCompanyId()

    /** Top-Vorschläge für eine Transaktionszeile, bestsortiert. */
    fun suggest(transactionId: String, limit: Int = 5, minScore: Int = 20): List<Suggestion> {
        // An unknown transaction id yields an empty list instead of an exception.
        val tx = db.bankingQueries.selectBankTransactionById(transactionId).executeAsOneOrNull()
            ?: return emptyList()
        return suggestFor(tx, limit, minScore)
    }

    /** Wie [suggest], aber für eine bereits geladene Zeile. */
    fun suggestFor(
        tx: Bank_transaction, limit: Int = 5, minScore: Int = 20,
    ): List<Suggestion> {
        val matchTx = toMatchTx(tx)
        // Every candidate is scored here, even those below minScore, because the dedupe step and
        // the booked-twin check further down need the unfiltered scores.
        val scoredAll = candidatesFor(tx).map { MatchScoring.score(matchTx, it) }
        // Doppelzählung vermeiden: gibt es zu einem Beleg schon einen PAID_RECEIVABLE-Kandidaten,
        // entfällt der RECEIVABLE-Kandidat desselben Belegs.
        val linkedDocs = scoredAll.filter { it.candidate.kind == CandidateKind.PAID_RECEIVABLE }
            .map { it.candidate.targetId }.toSet()
        // Example: sales document X loaded both as open RECEIVABLE and as PAID_RECEIVABLE (from
        // manuallyPaidSales) keeps only the PAID_RECEIVABLE entry, so the same document is not
        // offered twice.
        val deduped = scoredAll.filterNot {
            it.candidate.kind == CandidateKind.RECEIVABLE &&
                linkedDocs.any { id -> id == it.candidate.targetId }
        }
        // Trifft eine Rechnungsnummer, werden Kandidaten ohne Nummern- oder E2E-Treffer abgewertet.
        val explicitNumber = deduped.any { s ->
            s.score >= minScore &&
                s.reasons.any { it.code == "number" }
        }
        // A number hit counts only if its score already reaches minScore. Example with minScore
        // 20: a rival scored 60 without number or e2e reason becomes round(60 × 0.42) = 25 and
        // stays; one scored 40 becomes 17 and is dropped by the filter below.
        val scored = deduped.map { s ->
            if (explicitNumber && s.reasons.none { it.code == "number" || it.code == "e2e" }) {
                // kotlin.math.round on a Double rounds to the nearest integer, with ties going to
                // the even neighbour.
                s.copy(score = kotlin.math.round(s.score * CONFLICT_FACTOR).toInt())
            } else s
        }.filter { it.score >= minScore }

        val out = mutableListOf<Suggestion>()
        // Candidate suggestions are added before pattern suggestions, which matters for ties in
        // the final sort.
        out += scored.map { it.toSuggestion() }

        // Lines with status IGNORED get only candidate suggestions; history lookup and pattern
        // suggestions are skipped.
        if (tx.status != "IGNORED") {
            // A missing counterparty name is queried as an empty string; if a target_type appears
            // twice, associate keeps the last count.
            val history = db.bankingQueries
                .selectAllocationHistoryByCounterparty(companyId, tx.counterparty_name.orEmpty())
                .executeAsList().associate { it.target_type to it.cnt.toInt() }
            // Ist dieselbe Buchung schon als bezahlte Eingangsrechnung oder Ausgabe erfasst,
            // entfallen Gebühren- und Ausgaben-Muster.
            val alreadyBooked = scoredAll.any { it.candidate.isBookedTwinOf(tx) }
            // alreadyBooked is taken from scoredAll, before dedupe and the minScore filter, so
            // even a low-scoring twin suppresses FEE and EXPENSE_RULE patterns; private withdrawal
            // and deposit patterns are never suppressed.
            out += PatternScoring.suggest(matchTx, history)
                .filter { !alreadyBooked || (it.kind != PatternKind.FEE && it.kind != PatternKind.EXPENSE_RULE) }
                .filter { it.score >= minScore }
                .map { p ->
                    Suggestion(
                        kind = if (p.kind == PatternKind.FEE) SuggestionKind.FEE else p.kind.suggestionKind(),
                        score = p.score,
                        reasons = p.reasons,
                        title = p.title,
                        subtitle = p.patternSubtitle(tx),
                        pattern = p,
                    )
                }
        }

        // sortedByDescending is stable, so on equal scores candidates stay ahead of patterns and
        // keep their loader order.
        return out.sortedByDescending { it.score }.take(limit)
    }

    /** Kandidat, der genau diese Bankzeile schon aus eigener Erfassung spiegelt (bezahlte
     *  Eingangsrechnung oder Ausgabe, gleicher Betrag, höchstens [BOOKED_TWIN_DAYS] Tage Abstand). */
    private fun MatchCandidate.isBookedTwinOf(tx: Bank_transaction): Boolean {
        // Only paid incoming invoices and expenses can be twins of the bank line.
        if (kind != CandidateKind.PAID_PAYABLE && kind != CandidateKind.EXPENSE) return false
        // The bank amount is compared as an absolute value, so a line of −12,50 matches a
        // candidate with outstanding 12,50.
        if (outstanding != tx.amount_cents.abs()) return false
        // referenceDate wins over issueDate; without either date the candidate is never treated as
        // a twin.
        val d = referenceDate ?: issueDate ?: return false
        // daysUntil is signed, so abs allows the gap on either side. Example: candidate dated the
        // 3rd, bank line booked the 8th gives 5 and counts; booked the 9th gives 6 and does not.
        return kotlin.math.abs(d.daysUntil(tx.booking_date)) <= BOOKED_TWIN_DAYS
    }

    /**
     * An exhaustive when without else, so a new PatternKind fails to compile here and in
     * patternSubtitle until it is mapped.
     */
    private fun PatternKind.suggestionKind(): SuggestionKind = when (this) {
        PatternKind.FEE -> SuggestionKind.FEE
        PatternKind.PRIVATE_WITHDRAWAL, PatternKind.PRIVATE_DEPOSIT -> SuggestionKind.PRIVATE
        PatternKind.EXPENSE_RULE -> SuggestionKind.EXPENSE_RULE
    }

    private fun PatternSuggestion.patternSubtitle(tx: Bank_transaction): String = when (kind) {
        // Fee and expense subtitles show the absolute amount, so outgoing lines appear without a
        // minus sign.
        PatternKind.FEE -> "Bankgebühren (Soll) an Bank · ${GermanFormat.money(tx.amount_cents.abs())}"
        PatternKind.PRIVATE_WITHDRAWAL -> "Privatentnahme an Bank"
        PatternKind.PRIVATE_DEPOSIT -> "Bank an Privateinlage"
        PatternKind.EXPENSE_RULE ->
            "Ausgabe mit Betrag ${GermanFormat.money(tx.amount_cents.abs())} erfassen"
    }

    /**
     * Open and already-paid variants of the same document type map to one SuggestionKind; the
     * candidate itself and its amountRelation are carried along so the caller can act on them.
     */
    private fun ScoredCandidate.toSuggestion(): Suggestion {
        val c = candidate
        val kind = when (c.kind) {
            CandidateKind.RECEIVABLE, CandidateKind.PAID_RECEIVABLE -> SuggestionKind.INVOICE
            CandidateKind.PAYABLE, CandidateKind.PAID_PAYABLE -> SuggestionKind.PAYABLE
            CandidateKind.EXPENSE -> SuggestionKind.EXPENSE
            CandidateKind.RECEIPT -> SuggestionKind.RECEIPT
        }
        return Suggestion(
            kind = kind, score = score, reasons = reasons,
            title = c.title, subtitle = c.subtitle, candidate = c,
            relation = amountRelation,
        )
    }

    /**
     * A null reference becomes an empty string for scoring, while counterparty fields and the
     * end-to-end id may stay null.
     */
    fun toMatchTx(tx: Bank_transaction) = MatchTx(
        amount = tx.amount_cents,
        bookingDate = tx.booking_date,
        counterpartyName = tx.counterparty_name,
        counterpartyIban = tx.counterparty_iban,
        reference = tx.reference ?: "",
        endToEndId = tx.end_to_end_reference,
    )

    /** Kandidaten passend zur Vorzeichenrichtung der Zeile. */
    fun candidatesFor(tx: Bank_transaction): List<MatchCandidate> {
        // Any amount for which isPositive is false, including negative ones, takes the outgoing
        // branch.
        val isIncoming = tx.amount_cents.isPositive
        // The absolute amount is passed only to loaders whose queries filter by amount; open
        // items, receipts and refunds are loaded in full.
        val absAmount = tx.amount_cents.abs()
        return if (isIncoming) {
            openReceivables() + manuallyPaidSales(absAmount)
        } else {
            // Credit-note refunds appear on the outgoing side, because paying money back to a
            // customer leaves the account.
            openPayables() + paidPayables(absAmount) + bankExpenses(absAmount) + receipts() + creditNoteRefunds()
        }
    }

    /** Freie Suche über offene Kandidaten; ohne Suchbegriff nach Fälligkeit sortiert. */
    fun search(query: String, incoming: Boolean, limit: Int = 40): List<MatchCandidate> {
        // Search covers open items only: incoming looks at receivables without refunds, outgoing
        // at payables, receipts and refunds; paid items and expenses are never searched.
        val all = if (incoming) openReceivables() else openPayables() + receipts() + creditNoteRefunds()
        val q = query.trim().lowercase()
        // With an empty query, the sort key is the due date, falling back to the issue date;
        // candidates with neither date sort first.
        if (q.isEmpty()) return all.sortedBy { it.dueDate ?: it.issueDate }.take(limit)
        // Turns German number input into plain decimal form to compare with toPlainString.
        // Example: "1.234,5" becomes "1234.5", which is contained in "1234.50".
        val digits = q.replace(".", "").replace(",", ".")
        // A non-empty query keeps loader order and is not sorted; any one of number, party name,
        // amount or title containing the text is enough.
        return all.filter { c ->
            (c.number?.lowercase()?.contains(q) == true) ||
                (c.partyName?.lowercase()?.contains(q) == true) ||
                c.outstanding.amount.toPlainString().contains(digits) ||
                c.title.lowercase().contains(q)
        }.take(limit)
    }

    /** Kandidat frisch aus der DB nachladen. */
    fun candidate(kind: CandidateKind, targetId: String): MatchCandidate? =
        when (kind) {
            // Refunds also carry kind RECEIVABLE, so both lists are searched; PAID_RECEIVABLE,
            // PAID_PAYABLE and EXPENSE cannot be reloaded and give null.
            CandidateKind.RECEIVABLE ->
                (openReceivables() + creditNoteRefunds()).firstOrNull { it.targetId == targetId }
            CandidateKind.PAYABLE -> openPayables().firstOrNull { it.targetId == targetId }
            CandidateKind.RECEIPT -> receipts().firstOrNull { it.targetId == targetId }
            else -> null
        }

    // ---- Kandidaten-Loader ----

    private fun openReceivables(): List<MatchCandidate> {
        val queries = db.bankingQueries
        // Customer IBANs are grouped per party into sets so duplicates collapse; this query runs
        // again on every call.
        val ibansByCustomer: Map<String, Set<String>> =
            queries.selectKnownCustomerIbans(companyId).executeAsList()
                .groupBy({ it.party_id }, { it.iban }).mapValues { it.value.toSet() }
        return queries.selectOpenReceivableCandidates(companyId).executeAsList().mapNotNull { row ->
            val outstanding = row.original_amount - row.paid_amount
            // Rows with zero or negative remaining amount are not offered as receivables.
            if (!outstanding.isPositive) return@mapNotNull null
            // Receivables without a document number are skipped entirely.
            val number = row.number ?: return@mapNotNull null
            MatchCandidate(
                kind = CandidateKind.RECEIVABLE,
                targetId = row.sales_document_id,
                number = number,
                partyId = row.customer_id,
                partyName = row.customer_name.ifBlank { null },
                knownIbans = ibansByCustomer[row.customer_id].orEmpty(),
                outstanding = outstanding,
                original = row.original_amount,
                issueDate = row.issue_date,
                dueDate = row.due_date,
                openItemId = row.open_item_id,
                extraTokens = listOfNotNull(row.customer_number),
                title = "$number · ${row.customer_name}",
                subtitle = "Offen ${GermanFormat.money(outstanding)}" +
                    (row.due_date?.let { " · fällig ${GermanFormat.date(it)}" } ?: ""),
            )
        }
    }

    /** Ausstehende Erstattungen (negativer Restbetrag). */
    private fun creditNoteRefunds(): List<MatchCandidate> {
        val queries = db.bankingQueries
        val ibansByCustomer: Map<String, Set<String>> =
            queries.selectKnownCustomerIbans(companyId).executeAsList()
                .groupBy({ it.party_id }, { it.iban }).mapValues { it.value.toSet() }
        return queries.selectOpenCreditNoteCandidates(companyId).executeAsList()
            .mapNotNull { row ->
                val overpayment = (row.original_amount - row.paid_amount).abs()
                // Only rows whose original minus paid is negative are kept; zero or positive
                // remainders are dropped.
                if (!overpayment.isPositive || !(row.original_amount - row.paid_amount).isNegative)
                    return@mapNotNull null
                val number = row.number ?: return@mapNotNull null
                MatchCandidate(
                    kind = CandidateKind.RECEIVABLE,
                    targetId = row.sales_document_id,
                    number = number,
                    partyId = row.customer_id,
                    partyName = row.customer_name.ifBlank { null },
                    knownIbans = ibansByCustomer[row.customer_id].orEmpty(),
                    outstanding = overpayment,
                    original = row.original_amount.abs(),
                    issueDate = row.issue_date,
                    dueDate = row.due_date,
                    openItemId = row.open_item_id,
                    extraTokens = listOfNotNull(row.customer_number),
                    title = "Erstattung $number · ${row.customer_name}",
                    subtitle = "Zu erstatten ${GermanFormat.money(overpayment)}",
                )
            }
    }

    /**
     * The query already filters by amount, so outstanding and original both equal the gross total.
     */
    private fun paidPayables(amount: Money): List<MatchCandidate> =
        db.bankingQueries.selectPaidIncomingInvoiceCandidates(companyId, amount).executeAsList()
            .map {
                // A blank supplier IBAN is ignored; with neither number nor supplier name, the
                // title falls back to "Eingangsrechnung".
                MatchCandidate(
                    kind = CandidateKind.PAID_PAYABLE,
                    targetId = it.incoming_invoice_id,
                    number = it.invoice_number,
                    partyId = it.supplier_id,
                    partyName = it.supplier_name,
                    knownIbans = listOfNotNull(it.supplier_iban?.takeIf { i -> i.isNotBlank() }).toSet(),
                    outstanding = it.gross,
                    original = it.gross,
                    issueDate = it.invoice_date,
                    dueDate = null,
                    textTokens = lineTexts(it.incoming_invoice_id),
                    title = listOfNotNull(it.invoice_number, it.supplier_name)
                        .joinToString(" · ").ifBlank { "Eingangsrechnung" },
                    subtitle = "Bereits als bezahlt erfasst · ${GermanFormat.money(it.gross)}",
                )
            }

    /** Nicht leere Positionstexte einer Eingangsrechnung. */
    private fun lineTexts(incomingInvoiceId: String): List<String> =
        db.purchasesQueries.selectLinesByIncomingInvoice(incomingInvoiceId).executeAsList()
            .mapNotNull { it.description?.takeIf { d -> d.isNotBlank() } }

    /** Noch unverknüpfte Ausgaben mit passendem Betrag. */
    private fun bankExpenses(amount: Money): List<MatchCandidate> =
        db.bankingQueries.selectUnlinkedBankExpenseCandidates(companyId, amount).executeAsList()
            .map {
                // referenceDate is set to the expense date so isBookedTwinOf can compare it with
                // the booking date.
                MatchCandidate(
                    kind = CandidateKind.EXPENSE,
                    targetId = it.expense_id,
                    number = null,
                    partyId = null,
                    partyName = it.merchant,
                    knownIbans = emptySet(),
                    outstanding = it.gross,
                    original = it.gross,
                    issueDate = it.date,
                    dueDate = null,
                    referenceDate = it.date,
                    title = "Ausgabe ${it.merchant ?: it.description ?: ""}".trim(),
                    subtitle = "${GermanFormat.date(it.date)} · ${GermanFormat.money(it.gross)}",
                )
            }

    private fun openPayables(): List<MatchCandidate> {
        val queries = db.bankingQueries
        val ibansBySupplier: Map<String, Set<String>> =
            queries.selectKnownSupplierIbans(companyId).executeAsList()
                .groupBy({ it.party_id }, { it.iban }).mapValues { it.value.toSet() }
        return queries.selectOpenPayableCandidates(companyId).executeAsList().mapNotNull { row ->
            val outstanding = row.original_amount - row.paid_amount
            if (!outstanding.isPositive) return@mapNotNull null
            // Known IBANs are the union of the invoice's own non-blank IBAN and all IBANs on
            // record for that supplier.
            val known = buildSet {
                row.supplier_iban?.takeIf { it.isNotBlank() }?.let { add(it) }
                row.supplier_id?.let { addAll(ibansBySupplier[it].orEmpty()) }
            }
            MatchCandidate(
                kind = CandidateKind.PAYABLE,
                targetId = row.incoming_invoice_id,
                number = row.invoice_number,
                partyId = row.supplier_id,
                partyName = row.supplier_name,
                knownIbans = known,
                outstanding = outstanding,
                original = row.original_amount,
                issueDate = row.invoice_date,
                dueDate = row.due_date,
                openItemId = row.open_item_id,
                textTokens = lineTexts(row.incoming_invoice_id),
                title = listOfNotNull(row.invoice_number, row.supplier_name)
                    .joinToString(" · ").ifBlank { "Eingangsrechnung" },
                subtitle = "Offen ${GermanFormat.money(outstanding)}" +
                    (row.due_date?.let { " · fällig ${GermanFormat.date(it)}" } ?: ""),
            )
        }
    }

    private fun manuallyPaidSales(amount: Money): List<MatchCandidate> =
        db.bankingQueries.selectManuallyPaidSalesCandidates(companyId, amount).executeAsList()
            .map { row ->
                val header = SalesRepository.findHeaderById(db, row.sales_document_id)
                // A payment counts as partial when the recorded amount is below the document's
                // grand total; if the header is not found, it is treated as a full payment.
                val partial = header != null && row.amount_cents < header.grandTotal
                // linkAllocationId carries the existing allocation, and outstanding is the
                // recorded amount rather than the document total.
                MatchCandidate(
                    kind = CandidateKind.PAID_RECEIVABLE,
                    targetId = row.sales_document_id,
                    number = row.number,
                    partyId = row.customer_id,
                    partyName = row.customer_name.ifBlank { null },
                    knownIbans = emptySet(),
                    outstanding = row.amount_cents,
                    original = row.amount_cents,
                    issueDate = row.issue_date,
                    dueDate = null,
                    referenceDate = null,
                    linkAllocationId = row.allocation_id,
                    extraTokens = emptyList(),
                    partialPayment = partial,
                    title = listOfNotNull(row.number, row.customer_name.ifBlank { null }).joinToString(" · "),
                    subtitle = (if (partial) "Teilzahlung" else "Bereits als bezahlt erfasst") +
                        " · ${GermanFormat.money(row.amount_cents)} erfasst",
                )
            }

    private fun receipts(): List<MatchCandidate> =
        db.bankingQueries.selectUnbookedReceiptCandidates(companyId).executeAsList()
            .map {
                // All unbooked receipts are loaded without an amount filter; merchant and date are
                // guesses and may be null, in which case the title is just "Beleg".
                MatchCandidate(
                    kind = CandidateKind.RECEIPT,
                    targetId = it.receipt_id,
                    number = null,
                    partyId = null,
                    partyName = it.merchant_guess,
                    knownIbans = emptySet(),
                    outstanding = it.gross_guess,
                    original = it.gross_guess,
                    issueDate = it.date_guess,
                    dueDate = null,
                    referenceDate = it.date_guess,
                    title = "Beleg ${it.merchant_guess ?: ""}".trim(),
                    subtitle = (it.date_guess?.let { d -> "${GermanFormat.date(d)} · " } ?: "") +
                        GermanFormat.money(it.gross_guess),
                )
            }

    private companion object {
        /**
         * Multiplier applied in suggestFor to candidates without number or e2e reason once another
         * candidate has a number hit.
         */
        const val CONFLICT_FACTOR = 0.42
        /**
         * Inclusive limit in days used by isBookedTwinOf.
         */
        const val BOOKED_TWIN_DAYS = 5
    }
}
