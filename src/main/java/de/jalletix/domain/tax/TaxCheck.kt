package de.jalletix.domain.tax

import kotlinx.serialization.Serializable

/**
 * Ein einzelner Steuer-Check: `count` ist die Anzahl offener Fälle,
 * `entryIds` enthält die IDs der betroffenen Einträge.
 *
 * `ok` (also "keine offenen Fälle") ist ausschließlich `count == 0L`.
 */
@Serializable
data class TaxCheck(
    val kind: TaxCheckKind,
    val count: Long,
    val entryIds: List<String> = emptyList(),
) {
    /**
     * Derived from count alone; entryIds is ignored, and a negative count also gives false.
     */
    val ok: Boolean
        get() = count == 0L
}
