package de.jalletix.domain.store

/**
 * Domain-Ergebnis einer App-Store-Aktion (plattformneutral).
 */
sealed interface StoreResult {
    /** Aktion erfolgreich — enthält den resultierenden Anspruch. */
    data class Success(val entitlement: StoreEntitlement) : StoreResult

    /** Nutzer hat den plattform-eigenen Dialog abgebrochen — kein Fehler. */
    data object Cancelled : StoreResult

    /**
     * Kauf ausstehend (z. B. Zahlung in Bearbeitung). Nicht stillschweigend als
     * Erfolg behandeln.
     */
    data object Pending : StoreResult

    /** Wiederherstellung ohne Ergebnis: es gibt nichts wiederherzustellen. */
    data object NothingToRestore : StoreResult

    /** Fehler mit einer Meldung für die UI. */
    data class Failed(val message: String) : StoreResult
}
