package de.jalletix.domain.search

/**
 * Der indexierbare Teil eines Eintrags: Überschrift und Kontext,
 * der durchsuchbare [body], optionale [amount]-Schreibarten
 * sowie ein optionaler [ref].
 */
data class IndexDoc(
    val title: String,
    val subtitle: String,
    val body: String,
    val amount: String? = null,
    val ref: String? = null,
)
