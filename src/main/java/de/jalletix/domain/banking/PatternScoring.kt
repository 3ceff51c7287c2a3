/*
 * Builds booking-template suggestions for a bank transaction from fee keywords in its reference
 * and counterparty text, its amount, and counts of earlier bookings per kind. A fee suggestion
 * combines indicators as 1 minus the product of their factors. Private and expense suggestions use
 * fixed scores by history count. Results come back sorted by score, highest first.
 */
package de.jalletix.domain.banking

import de.jalletix.core.money.Decimal
import kotlin.math.round

object PatternScoring {

    private val feeKeywords = listOf(
        "kontofuhrung", "kontoführung", "kontofuehrung", "entgelt", "gebuhr", "gebühr", "gebuehr",
        "provision", "abschlusskosten", "depotgebuhr", "kartenentgelt", "jahresentgelt",
        "buchungsposten", "kontoabschluss",
    )

    /**
     * @param history Buchungsart ("FEE", "PRIVATE", "EXPENSE") → Anzahl bisheriger Buchungen dieser Art.
     */
    fun suggest(tx: MatchTx, history: Map<String, Int>): List<PatternSuggestion> {
        val out = mutableListOf<PatternSuggestion>()
        val text = (tx.reference + " " + (tx.counterpartyName ?: "")).lowercase()
        val feeCount = history["FEE"] ?: 0

        // Keywords only matter for negative amounts, and a fee suggestion requires a negative
        // amount plus either a keyword or fee history.
        val kw = tx.amount.isNegative && feeKeywords.any { text.contains(it) }
        if (tx.amount.isNegative && (kw || feeCount > 0)) {
            val factors = mutableListOf<Double>()
            val reasons = mutableListOf<MatchReason>()
            if (kw) { factors += 0.30; reasons += MatchReason("keyword", "Gebühren-Stichwort") }
            if (feeCount > 0) {
                factors += if (feeCount >= 3) 0.25 else 0.40
                reasons += MatchReason("history", if (feeCount == 1) "1× so gebucht" else "${feeCount}× so gebucht")
            }
            if (tx.amount.abs().amount < Decimal.fromInt(100)) {
                factors += 0.85; reasons += MatchReason("small", "Kleiner Betrag")
            }
            // Jedes Indiz verkleinert den verbleibenden Zweifel; Score = 1 − Produkt.
            val conf = factors.fold(1.0) { acc, f -> acc * f }
            // Example: keyword 0.30, one prior fee 0.40 and a small amount 0.85 give 0.102, so the
            // score is round(89.8) = 90, capped at 99.
            val score = round((1.0 - conf) * 100).toInt().coerceIn(0, 99)
            out += PatternSuggestion(PatternKind.FEE, score, "Vorlage Bankgebühr", reasons)
        }

        val priv = history["PRIVATE"] ?: 0
        if (priv > 0) {
            // The amount's sign chooses withdrawal or deposit; the score does not depend on it.
            val score = if (priv >= 3) 85 else 62
            out += PatternSuggestion(
                if (tx.amount.isNegative) PatternKind.PRIVATE_WITHDRAWAL else PatternKind.PRIVATE_DEPOSIT,
                score,
                if (tx.amount.isNegative) "Vorlage Privatentnahme" else "Vorlage Privateinlage",
                listOf(MatchReason("history", "${priv}× als privat gebucht")),
            )
        }

        val exp = history["EXPENSE"] ?: 0
        if (exp > 0 && tx.amount.isNegative) {
            out += PatternSuggestion(
                PatternKind.EXPENSE_RULE,
                if (exp >= 3) 80 else 58,
                "Als Ausgabe (wie bisher)",
                listOf(MatchReason("history", "${exp}× als Ausgabe gebucht")),
            )
        }
        return out.sortedByDescending { it.score }
    }
}
