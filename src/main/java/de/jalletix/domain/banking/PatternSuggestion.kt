/*
 * Suggested booking template whose level is derived from its score.
 */
package de.jalletix.domain.banking

data class PatternSuggestion(
    val kind: PatternKind,
    val score: Int,
    val title: String,
    val reasons: List<MatchReason>,
) {
    val level: MatchLevel get() = MatchLevel.of(score)
}
