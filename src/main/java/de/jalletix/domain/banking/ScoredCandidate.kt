/*
 * Bundles a match candidate with its score, reasons and amount relation; level follows the score.
 */
package de.jalletix.domain.banking

data class ScoredCandidate(
    val candidate: MatchCandidate,
    val score: Int,
    val reasons: List<MatchReason>,
    val amountRelation: AmountRelation,
) {
    val level: MatchLevel get() = MatchLevel.of(score)
}
