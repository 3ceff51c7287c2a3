/*
 * Checks MatchScoring and PatternScoring on plain values, with no database behind them.
 * MatchScoring.score rates one bank transaction against one open receivable of 119,00, issued
 * 2026-03-01 and due 2026-03-15. PatternScoring.suggest proposes fee, private and expense bookings
 * from a transaction's text and sign, plus a map counting earlier bookings by kind. Every
 * transaction is dated 2026-03-12.
 */
package de.jalletix.domain.banking

import de.jalletix.core.money.Money
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.datetime.LocalDate

class MatchScoringTest {
    private fun eur(text: String) = Money.parseGerman(text)

    private val invoice = MatchCandidate(
        kind = CandidateKind.RECEIVABLE, targetId = "sd-1", number = "RE-2026-0042", partyId = "c-1",
        partyName = "Bäckerei Schmidt GmbH", knownIbans = setOf("DE02 1203 0000 0000 2020 51"),
        outstanding = eur("119,00"), original = eur("119,00"),
        issueDate = LocalDate(2026, 3, 1), dueDate = LocalDate(2026, 3, 15),
    )

    private fun tx(amount: String, reference: String, name: String? = null, iban: String? = null) =
        MatchTx(eur(amount), LocalDate(2026, 3, 12), name, iban, reference)

    @Test
    fun `an invoice is matched by its number, amount, payer and IBAN, and only weakly without them`() {
        // The reference writes the number as RE2026 0042, the name uses ae for ä and the IBAN has
        // no spaces, yet number, name and IBAN all match. The 12 March date lies between the issue
        // and due dates, and the reasons must come in exactly this order.
        val sure = MatchScoring.score(tx("119,00", "Rechnung RE2026 0042 danke", "Baeckerei Schmidt", "DE02120300000000202051"), invoice)
        assertEquals(MatchLevel.HIGH, sure.level)
        assertEquals(AmountRelation.EXACT, sure.amountRelation)
        assertEquals(listOf("number", "amount", "name", "iban", "date"), sure.reasons.map { it.code })

        // The number inside a longer digit run is another number.
        val longer = MatchScoring.score(tx("119,00", "RE-2026-00421"), invoice)
        assertTrue(longer.reasons.none { it.code == "number" })
        assertTrue(longer.score < sure.score)

        // A part payment counts only with the number; without number or name the amount is ignored
        // and the score drops to weak.
        val part = MatchScoring.score(tx("50,00", "RE-2026-0042 Teilzahlung"), invoice)
        // 50,00 is less than the 119,00 outstanding, so the relation is PARTIAL.
        assertEquals(AmountRelation.PARTIAL, part.amountRelation)
        assertTrue("partial" in part.reasons.map { it.code })
        val stranger = MatchScoring.score(tx("50,00", "Miete März"), invoice)
        assertEquals(MatchLevel.WEAK, stranger.level)
        assertTrue(stranger.reasons.none { it.code == "partial" })
    }

    @Test
    fun `a fee is suggested for outgoing bank charges and private or expense patterns follow earlier bookings`() {
        val fee = PatternScoring.suggest(tx("-9,90", "Entgelt Kontoführung 03/2026"), emptyMap()).single()
        assertEquals(PatternKind.FEE, fee.kind)
        // The exact score is pinned, so any change to the fee weighting breaks this assertion.
        assertEquals(74, fee.score)
        // The same fee word on an incoming amount yields no suggestion at all.
        assertTrue(PatternScoring.suggest(tx("9,90", "Entgelt Erstattung"), emptyMap()).isEmpty())

        // Earlier bookings counted by kind: three private and one expense.
        val history = mapOf("PRIVATE" to 3, "EXPENSE" to 1)
        assertEquals(
            listOf(PatternKind.PRIVATE_WITHDRAWAL to 85, PatternKind.EXPENSE_RULE to 58),
            PatternScoring.suggest(tx("-500,00", "Umbuchung"), history).map { it.kind to it.score },
        )
        // An incoming amount with "Einlage" gets only a private deposit suggestion.
        assertEquals(listOf(PatternKind.PRIVATE_DEPOSIT), PatternScoring.suggest(tx("500,00", "Einlage"), history).map { it.kind })
    }
}
