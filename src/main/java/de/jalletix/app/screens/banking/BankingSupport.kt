package de.jalletix.app.screens.banking

import de.jalletix.core.format.GermanFormat
import de.jalletix.core.ids.AppClock
import de.jalletix.core.money.Money
import de.jalletix.domain.banking.AllocationSpec
import de.jalletix.domain.banking.CandidateKind
import de.jalletix.domain.banking.PatternKind
import de.jalletix.domain.banking.Suggestion

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime

/** Referenz-Fenster für „kürzlich verbucht“ in Tagen. */
internal const val MATCHED_WINDOW_DAYS = 14

/** „Heute“ aus der injizierten Uhr als Lokaldatum. */
internal fun AppClock.today(): LocalDate =
    now().toLocalDateTime(TimeZone.currentSystemDefault()).date

/** Untergrenze des „kürzlich verbucht“-Fensters. */
internal fun AppClock.matchedSince(): LocalDate =
    today().minus(DatePeriod(days = MATCHED_WINDOW_DAYS))

/** Vorzeichenbehafteter Betrag – Eingänge mit „+“. */
internal fun signedMoney(amount: Money): String {
    val formatted = GermanFormat.money(amount)
    // Only strictly positive amounts get the plus; zero and outgoing amounts are returned exactly
    // as formatted.
    return if (amount.isPositive) "+ $formatted" else formatted
}

/**
 * Übersetzt einen Matching-Vorschlag in Buchungs-Verteilungen. `null`, wenn der Vorschlag weder
 * einen Beleg-Kandidaten noch ein buchbares Muster hat (→ manuelle Verteilung nötig).
 */
internal fun specsFor(suggestion: Suggestion, remaining: Money): List<AllocationSpec>? {
    val candidate = suggestion.candidate
    if (candidate != null) {
        val spec: AllocationSpec = when (candidate.kind) {
            // Voller Restbetrag gegen den offenen Posten.
            CandidateKind.RECEIVABLE -> AllocationSpec.Invoice(candidate.targetId, amount = remaining)
            // Bereits verbucht → zweite Zahlung mit Verweis auf die bestehende Allokation.
            CandidateKind.PAID_RECEIVABLE -> AllocationSpec.Invoice(
                salesDocumentId = candidate.targetId,
                amount = candidate.outstanding,
                linkAllocationId = candidate.linkAllocationId,
            )
            CandidateKind.PAYABLE -> AllocationSpec.Payable(candidate.targetId, amount = remaining)
            // For an already paid payable, the candidate's outstanding amount is booked instead of
            // the transaction's remainder. Unlike the receivable case, no earlier allocation is
            // linked.
            CandidateKind.PAID_PAYABLE -> AllocationSpec.Payable(candidate.targetId, amount = candidate.outstanding)
            // Expenses also take the candidate's outstanding amount, not the remainder.
            CandidateKind.EXPENSE -> AllocationSpec.ExistingExpense(candidate.targetId, amount = candidate.outstanding)
            CandidateKind.RECEIPT -> AllocationSpec.Receipt(candidate.targetId, amount = remaining)
        }
        return listOf(spec)
    }
    // The pattern is consulted only when there is no candidate; a candidate always wins and yields
    // exactly one spec.
    return when (suggestion.pattern?.kind) {
        PatternKind.FEE -> listOf(AllocationSpec.Fee(amount = remaining))
        PatternKind.PRIVATE_WITHDRAWAL, PatternKind.PRIVATE_DEPOSIT -> listOf(AllocationSpec.Private(amount = remaining))
        // An expense rule gives null just like having no pattern, so the caller has to distribute
        // manually.
        null, PatternKind.EXPENSE_RULE -> null
    }
}
