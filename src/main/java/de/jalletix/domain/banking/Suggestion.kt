package de.jalletix.domain.banking

/**
 * Ein Zuordnungsvorschlag: entweder ein konkretes
 * [candidate] oder ein [pattern].
 */
data class Suggestion(
    val kind: SuggestionKind,
    val score: Int,
    val reasons: List<MatchReason>,
    val title: String,
    val subtitle: String,
    val candidate: MatchCandidate? = null,
    val pattern: PatternSuggestion? = null,
    val relation: AmountRelation = AmountRelation.DIFFERENT,
) {
    /**
     * Derived from score on every read, like ScoredCandidate.level, so equal scores always give
     * the same level.
     */
    val level: MatchLevel get() = MatchLevel.of(score)

    /** Schlüssel des Vorschlags aus Kandidat bzw. Muster. */
    val key: String
        get() = candidate?.let { "${it.kind}:${it.targetId}" } ?: "pattern:${pattern?.kind}"
}
