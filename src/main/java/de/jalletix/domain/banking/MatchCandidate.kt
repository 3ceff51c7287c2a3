package de.jalletix.domain.banking

import de.jalletix.core.money.Money
import kotlinx.datetime.LocalDate

/** Buchungskandidat für den Bankabgleich. */
data class MatchCandidate(
    val kind: CandidateKind,
    val targetId: String,
    val number: String?,
    val partyId: String?,
    val partyName: String?,
    /** Bekannte IBANs der Gegenseite. */
    val knownIbans: Set<String>,
    val outstanding: Money,
    val original: Money,
    val issueDate: LocalDate?,
    val dueDate: LocalDate?,
    /** Bezugsdatum des Kandidaten, optional. */
    val referenceDate: LocalDate? = null,
    /** Zugehöriger offener Posten, sonst null */
    val openItemId: String? = null,
    /** Verknüpfte Zuordnung, sonst null */
    val linkAllocationId: String? = null,
    /** Tokens, die zusätzlich gesucht werden. */
    val extraTokens: List<String> = emptyList(),
    /** Textfeld-Werte, die als zusätzliche Referenz-Tokens dienen. */
    val textTokens: List<String> = emptyList(),
    val partialPayment: Boolean = false,
    val title: String = "",
    val subtitle: String = ""
)
