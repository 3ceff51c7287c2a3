package de.jalletix.domain.reporting

/**
 * Angebote-Übersicht.
 *
 * entschieden = angenommen + abgelehnt + abgelaufen; noch offene Angebote
 * zählen als [open]. Erfolgsquote = angenommen / entschieden, Ablauf zählt
 * also gegen den Erfolg.
 */
data class QuoteStats(
    val accepted: Int,
    val rejected: Int,
    val expired: Int,
    val open: Int,
    val acceptedCents: Long,
    val openCents: Long,
) {
    /** Entschiedene Angebote. */
    val decided: Int get() = accepted + rejected + expired

    /** Alle Angebote. */
    val total: Int get() = decided + open

    /** Erfolgsquote in Zehntelprozent; `null` bei null Entscheidungen. */
    val successTenths: Long?
        get() = if (decided == 0) null else proportionalCents(accepted.toLong(), 1000L, decided.toLong())
}
