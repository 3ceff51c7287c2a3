package de.jalletix.domain.banking

import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlin.math.abs

/**
 * Score einer Transaktion gegen einen Beleg, 0..99:
 * Dokumentnummer im Zweck (exakt oder nur Ziffern), Dokumentnummer in der End-to-End-Referenz,
 * Betrag (auch Teilzahlung/Überzahlung), Kontaktname, bekannte IBAN, plausibles Zeitfenster.
 *
 * Combination uses the noisy-OR `1 − Π(1 − wᵢ)` instead of summing.
 */
object MatchScoring {
    // The weights are the tuning knobs.
    private const val W_NUMBER = 0.85           // document number exact in the reference
    private const val W_NUMBER_DIGITS = 0.7     // only digits match
    private const val W_AMOUNT_EXACT = 0.62
    private const val W_AMOUNT_PARTIAL = 0.20   // less than outstanding
    private const val W_AMOUNT_OVER = 0.15      // more than outstanding
    private const val W_NAME = 0.45
    private const val W_TEXT = 0.60             // a raw text token is in the reference
    private const val W_IBAN = 0.60
    private const val W_DATE_CLOSE = 0.15
    private const val W_DATE_NEAR = 0.08

    fun score(tx: MatchTx, c: MatchCandidate): ScoredCandidate {
        val reasons = mutableListOf<MatchReason>()
        val txAbs = tx.amount.abs()

        // 1. Betrag
        val relation: AmountRelation = when {
            // Checked before the kind, so any candidate kind can be EXACT on outstanding. Other
            // kinds that miss it are DIFFERENT, never partial or over.
            txAbs == c.outstanding -> AmountRelation.EXACT
            c.kind != CandidateKind.RECEIVABLE && c.kind != CandidateKind.PAYABLE -> AmountRelation.DIFFERENT
            // Matching the original amount also counts as exact, even when outstanding differs.
            c.original == txAbs -> AmountRelation.EXACT
            txAbs < c.outstanding -> AmountRelation.PARTIAL
            else -> AmountRelation.OVERPAYMENT
        }

        // Holds 1 − w for each hypothesis that occurred. With a full number hit (0.85) and an
        // exact amount (0.62), the product is 0.15 × 0.38 = 0.057, so base is 0.943 and the score
        // is 94.
        val miss = mutableListOf<Double>()   // weights of the hypotheses that have NOT occurred

        // 2. Dokumentnummer im Zweck (auch zusätzliche Nummern)
        val refNorm = InvoiceNumbers.alnum(tx.reference)
        val e2eNorm = InvoiceNumbers.alnum(tx.endToEndId ?: "")
        var numberHit = false
        val numbers = listOfNotNull(c.number) + c.extraTokens
        for (n in numbers) {
            when (InvoiceNumbers.find(refNorm, n)) {
                InvoiceNumbers.Hit.FULL -> {
                    miss.add(1 - W_NUMBER); numberHit = true
                    reasons.add(MatchReason("number", "Rechnungsnr. im Verwendungszweck")); break
                }
                InvoiceNumbers.Hit.DIGITS -> {
                    miss.add(1 - W_NUMBER_DIGITS); numberHit = true
                    reasons.add(MatchReason("number", "Rechnungsnr. im Verwendungszweck")); break
                }
                InvoiceNumbers.Hit.NONE -> Unit
            }
        }
        // Document number in the end-to-end reference.
        if (!numberHit && e2eNorm.isNotEmpty()) {
            for (n in numbers) {
                if (InvoiceNumbers.find(e2eNorm, n) != InvoiceNumbers.Hit.NONE) {
                    miss.add(1 - W_NUMBER_DIGITS); numberHit = true
                    reasons.add(MatchReason("e2e", "End-to-End-Referenz")); break
                }
            }
        }
        // Free-text tokens are a fallback used only without a number hit. Tokens shorter than 8
        // characters after normalisation are ignored.
        if (!numberHit && c.textTokens.any { tok ->
                val n = InvoiceNumbers.alnum(tok); n.length >= 8 && refNorm.contains(n)
            }) {
            miss.add(1 - W_TEXT)
            reasons.add(MatchReason("text", "Verwendungszweck passt"))
        }

        // 3. Betrag
        when (relation) {
            AmountRelation.EXACT -> {
                miss.add(1 - W_AMOUNT_EXACT); reasons.add(MatchReason("amount", "Betrag exakt"))
            }
            // "partial"/"over" only count in combination with a document number or a clear
            // name match.
            AmountRelation.PARTIAL -> if (numberHit || nameSim(tx, c) >= 0.5) {
                miss.add(1 - W_AMOUNT_PARTIAL); reasons.add(MatchReason("partial", "Teilzahlung"))
            }
            AmountRelation.OVERPAYMENT -> if (numberHit || nameSim(tx, c) >= 0.5) {
                miss.add(1 - W_AMOUNT_OVER); reasons.add(MatchReason("over", "Überzahlung"))
            }
            AmountRelation.DIFFERENT -> Unit
        }
        // This adds a reason with no weight. Duplicate codes are dropped later, keeping the first.
        if (c.partialPayment) reasons.add(MatchReason("partial", "Teilzahlung"))

        // 4. Name
        val sim = nameSim(tx, c)
        if (sim >= 0.5) {
            // Scaled by similarity. At sim 0.5 the weight is 0.225, and at 1.0 it is the full
            // 0.45.
            miss.add(1 - W_NAME * sim)
            reasons.add(MatchReason("name", if (sim >= 0.85) "Name passt" else "Name ähnlich"))
        }

        // 5. IBAN bekannt
        val txIban = tx.counterpartyIban?.let(::normIban)
        // A missing or empty counterparty IBAN never matches.
        if (!txIban.isNullOrEmpty() && c.knownIbans.any { normIban(it) == txIban }) {
            miss.add(1 - W_IBAN); reasons.add(MatchReason("iban", "IBAN bekannt"))
        }

        // 6. Datum
        val dateFactor = dateWeight(tx.bookingDate, c)
        if (dateFactor > 0) {
            miss.add(1 - dateFactor)
            reasons.add(MatchReason("date", "Zahldatum passt"))
        }

        // Noisy-OR over the hypotheses that occurred (each alone at its weight < 1 → a
        // single printed document number only reaches ≈0.85.)
        val base = if (miss.isEmpty()) 0.0 else 1.0 - miss.fold(1.0) { acc, m -> acc * m }

        // Penalty factors.
        var p = base
        // An amount mismatch cuts the score harder when no document number backs the candidate.
        if (relation == AmountRelation.DIFFERENT && !numberHit) p *= 0.6
        else if (relation == AmountRelation.DIFFERENT) p *= 0.75
        if (relation == AmountRelation.PARTIAL) p *= 0.92
        if (relation == AmountRelation.OVERPAYMENT) p *= 0.92
        when (c.kind) {
            CandidateKind.PAID_RECEIVABLE, CandidateKind.PAID_PAYABLE -> {
                p *= 0.92; reasons.add(MatchReason("settled", "Bereits als bezahlt erfasst"))
            }
            CandidateKind.EXPENSE -> { p *= 0.92; reasons.add(MatchReason("expense", "Ausgabe bereits erfasst")) }
            CandidateKind.RECEIPT -> { p *= 0.90; reasons.add(MatchReason("receipt", "Beleg")) }
            else -> Unit
        }

        // Rounding uses half-to-even, and the result is capped at 99, so a score never reaches
        // 100.
        val final = Math.rint(p * 100).toInt().coerceIn(0, 99)
        // Only the first reason per code is kept, in insertion order.
        return ScoredCandidate(c, final, reasons.distinctBy { it.code }, relation)
    }

    private fun nameSim(tx: MatchTx, c: MatchCandidate): Double {
        val party = c.partyName ?: return 0.0
        // Counterparty field by similarity; reference by containment, weighted down.
        val fromCounterparty = tx.counterpartyName?.let { NameSimilarity.similarity(it, party) } ?: 0.0
        val fromReference = NameSimilarity.containment(tx.reference, party)
        // Containment in the reference is capped at 0.9, so a full containment still ranks below a
        // perfect counterparty match.
        return maxOf(fromCounterparty, fromReference * 0.9)
    }

    /** Plausible booking window per candidate type, as a weight (0 = none). */
    private fun dateWeight(txDate: LocalDate, c: MatchCandidate): Double = when (c.kind) {
        CandidateKind.RECEIVABLE, CandidateKind.PAYABLE -> {
            val issue = c.issueDate
            when {
                // Inflows cannot be paid before the invoice exists.
                issue != null && txDate < issue -> 0.0
                c.dueDate != null -> {
                    // The distance is absolute, so payments before or after the due date score
                    // alike.
                    val d = abs(txDate.daysUntil(c.dueDate))
                    when {
                        d <= 7 -> W_DATE_CLOSE
                        d <= 21 -> W_DATE_NEAR
                        // A far-off due date can still fall back to the 45-day window after issue.
                        issue != null && issue.daysUntil(txDate) in 0..45 -> W_DATE_NEAR
                        else -> 0.0
                    }
                }
                issue != null && issue.daysUntil(txDate) in 0..45 -> W_DATE_NEAR
                else -> 0.0
            }
        }
        // The receipt date lies within a few days of the payment.
        else -> {
            val ref = c.referenceDate ?: return 0.0
            val d = abs(txDate.daysUntil(ref))
            when {
                // Receipts get a narrower, stronger window than invoices.
                d <= 3 -> 0.20
                d <= 7 -> W_DATE_NEAR
                else -> 0.0
            }
        }
    }

    /**
     * Only spaces are removed. Comparison ignores case.
     */
    private fun normIban(iban: String) = iban.replace(" ", "").uppercase()
}
